package com.tm.autotest;

import android.os.HandlerThread;

import java.lang.ref.WeakReference;

class AutoSpeedTestRunnable extends AutoTestRunnable
{

    private final SpeedTestHandler speedTestHandler;

    AutoSpeedTestRunnable(TaskListener listener, AutoTask task)
    {
        super(listener, task);
        // A dedicated thread gives the handler its own looper; the handler is held weakly in
        // listenerRef and strongly in a field, so it stays reachable.
        handlerThread = new HandlerThread("AutoSpeedThread");
        handlerThread.start();
        speedTestHandler = new SpeedTestHandler(listener, task, handlerThread.getLooper());
        listenerRef = new WeakReference<TaskRunCallbacks>(speedTestHandler);

    }
}
