package com.tm.autotest;

import java.lang.ref.WeakReference;

class DataTransferRef extends AutoTestRunnable {

        private final TaskRunCallbacks task;

        /**
         * Holds the task weakly in listenerRef and strongly in a field, so it stays reachable.
         */
        DataTransferRef(TaskListener listener, AutoTask request) {
                super(listener, request);
                task = new DataTransferTask(listener, request);
                listenerRef = new WeakReference<TaskRunCallbacks>(task);
        }
}
