/*
 * Runs actions on the thread of one Android Handler, either once after a delay or again and again
 * with a fixed period. schedule and scheduleRepeating wrap the action in a task object, post that
 * task with postDelayed, and return the same object as the Cancelable. Each task checks a
 * cancelled flag before it runs. Any Throwable from the action is reported to TMCoreMediator
 * rather than passed on to the looper. A repeating task posts itself again after every run until
 * it is cancelled.
 */
package com.tm.concurrent;

import android.os.Handler;
import android.os.Looper;

import com.tm.config.TMCoreMediator;

import java.util.concurrent.TimeUnit;

public final class HandlerScheduler extends Scheduler {

    private final Handler handler;

    /**
     * Package-private, so code outside the package gets instances through fromLooper or
     * Schedulers. A null handler is rejected here, so every later post has a handler to go to.
     */
    HandlerScheduler(Handler handler) {
        if (handler == null) {
            throw new NullPointerException("handler == null");
        }

        this.handler = handler;
    }

    @Override
    public Cancelable schedule(final Runnable action, long delay, TimeUnit unit) {
        if (action == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        }

        // The wrapper is both the Runnable that is posted and the Cancelable that is returned, so
        // cancel's removeCallbacks removes exactly this posting.
        final CancelableTask runnable = new CancelableTask(handler, action);
        // The delay is converted to milliseconds, so a delay of 2 with SECONDS posts for 2000 ms.
        // A zero delay still goes through the message queue; the action is not run inline.
        handler.postDelayed(runnable, unit.toMillis(delay));

        return runnable;
    }

    @Override
    public Cancelable scheduleRepeating(Runnable action, long period, TimeUnit unit) {
        if (action == null) {
            throw new NullPointerException("run == null");
        } else if (unit == null) {
            throw new NullPointerException("unit == null");
        }

        final RepeatingTask runnable = new RepeatingTask(handler, action, period, unit);
        // The first run comes after one full period, not at once. With a period of 5 SECONDS, runs
        // happen at about 5 s, 10 s and 15 s. Each next posting is made only when the previous run
        // has finished, so the action's own run time adds to the spacing.
        handler.postDelayed(runnable, unit.toMillis(period));

        return runnable;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    /**
     * Creates a new Scheduler instance that posts to a new Handler on the given Looper.
     */
    public static HandlerScheduler fromLooper(Looper looper) {
        return new HandlerScheduler(new Handler(looper));
    }

    private static final class RepeatingTask extends CancelableTask {
        private final long period;
        private final TimeUnit unit;

        RepeatingTask(Handler handler, Runnable runnable, long period, TimeUnit unit) {
            super(handler, runnable);
            this.period = period;
            this.unit = unit;
        }

        @Override
        public void run() {
            // super.run skips the action if the task was cancelled and catches anything it throws,
            // so a throwing action keeps being rescheduled.
            super.run();
            // a task cancelled while running must not be posted again
            if (!super.cancelled) {
                scheduleNext();
            }
        }

        private void scheduleNext() {
            // Posts the same instance again, so one cancel call removes whichever posting is
            // pending at that moment.
            super.handler.postDelayed(this, unit.toMillis(period));
        }
    }

    private static class CancelableTask implements Cancelable, Runnable {
        /**
         * Set only by cancel and never cleared, so a cancelled task never runs again.
         */
        private boolean cancelled = false;

        private final Handler handler;
        private final Runnable runnable;

        CancelableTask(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Covers a run that is dispatched after cancel, when removeCallbacks had no pending
            // posting left to remove.
            if (cancelled) {
                return;
            }

            try {
                runnable.run();
            } catch (Throwable t) {
                // Every Throwable, Errors included, is reported and not rethrown, so the handler's
                // thread goes on processing its queue.
                TMCoreMediator.reportException(t);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            // Removes every pending posting of this object from the handler's queue.
            handler.removeCallbacks(this);
        }
    }
}
