/*
 * Base type for running Runnables through a Handler, once after a delay or repeatedly. Every
 * scheduling call returns a Cancelable.
 */
package com.tm.concurrent;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

public abstract class Scheduler {

    /**
     * Delegates to the delayed form with a delay of zero milliseconds.
     */
    public Cancelable schedule(Runnable action) {
        return schedule(action, 0L, TimeUnit.MILLISECONDS);
    }

    public abstract Cancelable schedule(Runnable action, long delay, TimeUnit unit);

    public abstract Cancelable scheduleRepeating(Runnable action, long period, TimeUnit unit);

    public abstract Handler getHandler();
}
