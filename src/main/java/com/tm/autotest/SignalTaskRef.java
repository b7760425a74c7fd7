package com.tm.autotest;

import java.lang.ref.WeakReference;

/**
 * Keeps the call generator only through a weak reference, so the caller must hold a strong
 * reference to it or it can be collected before it runs.
 */
class SignalTaskRef extends AutoTestRunnable {

        SignalTaskRef(TaskListener listener, AutoTask request, AutoTestLogger logger) {
                super(listener, request);
                listenerRef = new WeakReference<TaskRunCallbacks>(new CallGenerator(listener, request, logger));
        }
}
