/*
 * Relays the system's scheduled-job start and stop callbacks to listeners held in a static list
 * shared by all instances. onStartJob runs the listeners on a computation thread and then finishes
 * the job without rescheduling; onStopJob notifies listeners on that thread too. Registration,
 * unregistration and both notify loops take the same lock, so list changes from other threads
 * cannot interleave with an iteration.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import com.tm.concurrent.Schedulers;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NetPerformJobService extends JobService {

    /**
     * Static so listeners registered before any service instance exists still receive callbacks;
     * registerListener keeps each listener at most once.
     */
    private static List<JobServiceListener> listeners = new ArrayList<>();
    private static final Object listenersLock = new Object();

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Schedulers.computationThread().schedule(new Runnable() {
            @Override
            public void run() {
                notifyListenersStart(jobParameters);
                jobFinished(jobParameters, false);
            }
        });
        // True tells the system the work continues on another thread; the runnable's jobFinished
        // call ends it.
        return true;
    }

    @Override
    public boolean onStopJob(final JobParameters jobParameters) {
        Schedulers.computationThread().schedule(new Runnable() {
            @Override
            public void run() {
                notifyListenersStop(jobParameters);
            }
        });
        // False asks the system not to reschedule the stopped job.
        return false;
    }

    public static void registerListener(JobServiceListener listener) {
        synchronized (listenersLock) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public static void unregisterListener(JobServiceListener listener) {
        synchronized (listenersLock) {
            if (listeners.contains(listener))
                listeners.remove(listener);
        }
    }

    private void notifyListenersStart(JobParameters jobParameters) {
        synchronized (listenersLock) {
            if (!listeners.isEmpty()) {
                // Callbacks run while this thread holds the lock, so a listener must not register
                // or unregister from inside its callback, as changing the list during this loop
                // throws ConcurrentModificationException.
                for (JobServiceListener listener : listeners) {
                    listener.onStartJob(jobParameters);
                }
            }
        }
    }

    private void notifyListenersStop(JobParameters jobParameters) {
        synchronized (listenersLock) {
            if (!listeners.isEmpty()) {
                for (JobServiceListener listener : listeners) {
                    listener.onStopJob(jobParameters);
                }
            }
        }
    }


    public interface JobServiceListener {
        void onStartJob(JobParameters jobParameters);

        void onStopJob(JobParameters jobParameters);
    }
}
