/*
 * Hands out three shared schedulers, each created on first request. The main scheduler posts to
 * the existing main looper. The computation and IO schedulers each own a NamedHandler, which
 * starts its own thread.
 */
package com.tm.concurrent;

import android.os.Looper;

/**
 * Static accessors for lazily created, shared {@link Scheduler} instances.
 */
public class Schedulers {

    /**
     * Each field stays null until its accessor first runs, and is assigned only under the class
     * lock.
     */
    static Scheduler ioScheduler;
    static Scheduler mainScheduler;
    static Scheduler computationScheduler;

    private Schedulers() {
        throw new IllegalStateException("No instances!");
    }

    public static Scheduler mainThread() {
        // Locking on Schedulers.class makes the create-once check atomic. Without it, two threads
        // calling at once could each create a scheduler, and for computation or IO that would
        // start two handler threads.
        synchronized (Schedulers.class) {
            if (mainScheduler == null) {
                mainScheduler = HandlerScheduler.fromLooper(Looper.getMainLooper());
            }

            return mainScheduler;
        }
    }

    public static Scheduler computationThread() {
        synchronized (Schedulers.class) {
            if (computationScheduler == null) {
                // The first call starts a new named thread. Later calls reuse it.
                computationScheduler = new HandlerScheduler(new NamedHandler("NPComputationThread"));
            }

            return computationScheduler;
        }
    }

    public static Scheduler ioThread() {
        synchronized (Schedulers.class) {
            if (ioScheduler == null) {
                ioScheduler = new HandlerScheduler(new NamedHandler("NPIOThread"));
            }

            return ioScheduler;
        }
    }
}
