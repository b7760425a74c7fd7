package com.tm.autotest;

import android.os.HandlerThread;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import java.lang.ref.WeakReference;

/**
 * Keeps a pool thread busy until finish, cancel or release marks it finished; the task does its
 * work through the TaskRunCallbacks held weakly.
 */
abstract class AutoTestRunnable implements Runnable {
	private static final String logTag = "q";

	HandlerThread handlerThread;
	WeakReference<TaskRunCallbacks> listenerRef;
	
	private TimeoutWatcher timer;
	/**
	 * This flag is written by other threads and is volatile, so the polling loop sees the change.
	 */
	private volatile boolean finished = false;

	AutoTestRunnable(TaskListener callback, AutoTask task) {
		this.timer = new TimeoutWatcher(callback, task);
	}

	public void finish() {
		Logger.logInfo(logTag, "AutoTestRunnable call finish()");
		
		if(this.timer!=null){
			this.timer.cancel(true);
			this.timer = null;
		}
		finished = true;
	}

	public void cancel() {
		Logger.logInfo(logTag, "AutoTestRunnable call cancel()");
		try {
			if (listenerRef != null && listenerRef.get() != null) {
				listenerRef.get().onCancel();
			}
		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
		release();
	}

	private void release() {

		if (listenerRef != null) {
			if (listenerRef.get() != null)
				listenerRef.get().onRunEnd();
			listenerRef.clear();
			listenerRef = null;
		}
		if (handlerThread != null && handlerThread.isAlive()) {
			handlerThread.interrupt();
			handlerThread.quit();
			handlerThread = null;
		}
		finished = true;
	}

	@Override
	public void run() {
		try {
			// When the callbacks are already gone the timeout is never started, and the loop spins
			// until some other path sets finished.
			if (listenerRef != null && listenerRef.get() != null) {
				if (this.timer != null) {
					this.timer.execute();
				}
				listenerRef.get().onRunStart();
			}

			// keep the worker thread busy until the task reports completion
			while (!finished) {
				try {
					// Interrupts are swallowed, so shutdownNow does not end this loop; only the
					// finished flag does.
					Thread.sleep(500);
				} catch (InterruptedException ignored) {
				}
			}
			Logger.logInfo(logTag, "run() end");

		} catch (Exception e) {
			TMCoreMediator.reportException(e);
		}
	}
}
