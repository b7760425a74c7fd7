package com.tm.autotest;

import java.lang.ref.WeakReference;

class DataTransferRef extends AutoTestRunnable {

        /**
         * Holds the task only weakly, so something else must keep a strong reference to it.
         */
        DataTransferRef(TaskListener listener, AutoTask request) {
                super(listener, request);
                listenerRef = new WeakReference<TaskRunCallbacks>(new DataTransferTask(listener, request));
        }
}
