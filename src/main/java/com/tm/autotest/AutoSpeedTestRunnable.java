package com.tm.autotest;

import android.os.HandlerThread;

import java.lang.ref.WeakReference;

class AutoSpeedTestRunnable extends AutoTestRunnable
{

    AutoSpeedTestRunnable(TaskListener listener, AutoTask task)
    {
        super(listener, task);
        // A dedicated thread gives the handler its own looper; the handler is held only through a
        // weak reference.
        handlerThread = new HandlerThread("AutoSpeedThread");
        handlerThread.start();
        listenerRef = new WeakReference<>(new SpeedTestHandler(listener, task, handlerThread.getLooper()));

    }
}
