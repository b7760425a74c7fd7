/*
 * Waits in the background for a task's timeout, then cancels its runner and reports an
 * EXTERNAL_TIMEOUT abort. A timeout of -1 disables the wait, and cancelling the watcher ends it
 * quietly.
 */
package com.tm.autotest;

import android.os.AsyncTask;

import com.tm.autotest.AutoTestTypes.TaskStatus;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;

class TimeoutWatcher extends AsyncTask {
    private TaskListener listener;
    private AutoTask task;

    TimeoutWatcher(TaskListener listener, AutoTask task) {
        this.listener = listener;
        this.task = task;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            if (task.timeoutSeconds == -1)
                return null;

            // The limit is built as the current SystemInfo.getElapsedRealtime() reading plus
            // timeoutSeconds * 1000, e.g. 30 s adds 30000.
            long limit = SystemInfo.getElapsedRealtime() + task.timeoutSeconds * 1000;

            if (limit > 0) {
                // Polls every 500 ms, so cancellation is noticed within about half a second;
                // interrupts are ignored.
                while (SystemInfo.getElapsedRealtime() < limit && !isCancelled()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        //noop
                    }
                }

                if (isCancelled()) {
                    return null;
                }

                // Without a runner, nothing is cancelled and no abort is reported.
                if (task.runner != null) {
                    task.runner.cancel();
                    task.status = TaskStatus.EXTERNAL_TIMEOUT;
                    if (listener != null) listener.onTaskAborted(task);
                }

            }
        } catch (Exception ex) {
            TMCoreMediator.reportException(ex);
        }

        return null;
    }
}
