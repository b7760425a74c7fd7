package com.tm.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.Semaphore;

/**
 * A handler running on its own newly started {@link HandlerThread}.
 */
public class ThreadHandler extends Handler {

    ThreadHandler(String name) {
        this(name, 0);
    }

    /**
     * Priority 0 is passed straight to HandlerThread.
     */
    ThreadHandler(String name, int priority) {
        super(createLooper(name, priority));
    }

    /**
     * Starts a new handler thread and waits until its looper is prepared.
     */
    private static Looper createLooper(String name, int priority) {
        // Starts with no permits, so acquire blocks until the looper exists.
        final Semaphore semaphore = new Semaphore(0);
        final HandlerThread thread = new HandlerThread(name, priority) {
            @Override
            protected void onLooperPrepared() {
                semaphore.release();
            }
        };
        thread.start();
        // Waiting here ensures getLooper returns a prepared looper before the Handler is built.
        semaphore.acquireUninterruptibly();
        return thread.getLooper();
    }
}
