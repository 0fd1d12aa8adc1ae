/*
 * Runs posted tasks one at a time, in order, on a dedicated HandlerThread started in the
 * constructor. cancel drops pending tasks and turns later posts into no-ops. The thread's looper
 * is quit only from finalize.
 */
package com.valtavik.rtc.livevideo.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * 后台线程执行任务
 */
public final class BackgroundRunner {

    private HandlerThread thread;
    private Handler handler;

    public BackgroundRunner(String name) {
        this.thread = new HandlerThread(name);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    private BackgroundRunner(String name, int priority) {
        this.thread = new HandlerThread(name, priority);
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    /**
     * Does nothing once cancel has run.
     */
    public final synchronized void post(Runnable r) {
        if (this.handler != null) {
            this.handler.post(r);
        }
    }

    private synchronized void postDelayed(Runnable r, int delayMillis) {
        if (this.handler != null) {
            this.handler.postDelayed(r, delayMillis);
        }
    }

    public final synchronized void cancel() {
        if (this.handler != null) {
            // A null token removes every pending callback and message.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
    }

    @Override
    protected final void finalize() {
        if (this.thread != null) {
            this.thread.quit();
            this.thread = null;
        }
    }
}
