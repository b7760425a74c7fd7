/*
 * Callbacks a runner uses to report a task's start, abort, finish and progress.
 */
package com.tm.autotest;

public interface TaskListener {
    void onTaskStarted(AutoTask task);
    void onTaskAborted(AutoTask task);
    void onTaskFinished(AutoTask task);
    void onTaskProgress(AutoTask task);

    enum TaskEvent {
        TASK_STARTED,
        TASK_ABORTED,
        TASK_FINISHED,
        TASK_PROGRESS,
    }
}
