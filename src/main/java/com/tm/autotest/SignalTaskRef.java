package com.tm.autotest;

import java.lang.ref.WeakReference;

/**
 * Keeps the call generator through a weak reference and also holds it strongly, so it
 * cannot be collected before it runs.
 */
class SignalTaskRef extends AutoTestRunnable {

        private final CallGenerator callGenerator;

        SignalTaskRef(TaskListener listener, AutoTask request, AutoTestLogger logger) {
                super(listener, request);
                callGenerator = new CallGenerator(listener, request, logger);
                listenerRef = new WeakReference<TaskRunCallbacks>(callGenerator);
        }
}
