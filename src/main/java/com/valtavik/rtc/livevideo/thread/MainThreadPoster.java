/*
 * Posts tasks to the main thread's looper. runSync runs a task inline on the main thread; from any
 * other thread it posts the task and waits on the handler's monitor until the task is done.
 */
package com.valtavik.rtc.livevideo.thread;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadPoster {
	private Handler handler = new Handler(Looper.getMainLooper());

	public final void post(Runnable r) {
		this.handler.post(r);
	}

	private void runSync(final Runnable task) {
		Handler lock = this.handler;
		if (lock.getLooper() == Looper.myLooper()) {
			task.run();
		} else {
			synchronized (lock) {
				SyncRunner.SyncTask syncTask = new SyncRunner.SyncTask(lock, task);
				lock.post(syncTask);
				while (!syncTask.isDone()) {
					try {
						// Interrupts are swallowed and done is checked again, so the caller waits
						// until the task has run.
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private void postDelayed(Runnable r, int delayMillis) {
		this.handler.postDelayed(r, delayMillis);
	}
}
