/*
 * Runs a task on a Handler's thread and blocks the caller until the task has finished. When the
 * caller is already on that thread it runs the task inline, which avoids waiting on itself.
 */
package com.valtavik.rtc.livevideo.thread;

import android.os.Handler;
import android.os.Looper;

public final class SyncRunner {

    public static void runSync(final Handler handler, final Runnable task) {
        if (handler.getLooper() == Looper.myLooper()) {
            task.run();
        } else {
            // The caller holds the handler's monitor while posting and checking done. wait
            // releases that monitor, so SyncTask can enter, set done and call notifyAll under the
            // same monitor, and the wakeup cannot be missed.
            synchronized (handler) {
                SyncTask syncTask = new SyncTask(handler, task);
                handler.post(syncTask);
                while (!syncTask.isDone()) {
                    try {
                        handler.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    static final class SyncTask implements Runnable {
        private final Runnable task;
        private final Handler lock;
        private boolean done = false;

        SyncTask(Handler lock, Runnable task) {
            this.task = task;
            this.lock = lock;
        }

        public final boolean isDone() {
            return this.done;
        }

        @Override
        public final void run() {
            // done is set inside the lock after the task returns, so a waiter that sees it true
            // knows the task has completed.
            synchronized (this.lock) {
                this.task.run();
                this.done = true;
                this.lock.notifyAll();
            }
        }
    }
}
