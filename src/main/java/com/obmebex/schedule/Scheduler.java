package com.obmebex.schedule;

import android.os.Build;

import com.tm.device.ServiceRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Common API for scheduling alarms and notifying listeners when they fire
 */
public abstract class Scheduler {

    /**
     * Static, so all scheduler instances share a single lock for listener access.
     */
    private static final Object lock = new Object();
    private List<AlarmListener> listeners = new ArrayList<AlarmListener> ();


    
    /**
     * Schedules a repeating alarm
     * @param periodMillis - repetition interval
     */ 
    public abstract void schedulePeriodic(final int id, long periodMillis);

    
    /**
     * Schedules a one-time alarm
     * @param delayMillis - delay before the alarm fires
     */
    public abstract void scheduleOnce(final int id, long delayMillis);
    

    public abstract void cancel();
    
    /**
     * Static helper to build scheduler for current android device
     * @return - known scheduler implementation
     */
    public static Scheduler create() {

        // Below Android O the alarm-based scheduler is used; from O onward the job-based one.
        int sdk = ServiceRegistry.getSdkVersion();
        
        //ALARM-Service based implementation
        if (sdk < Build.VERSION_CODES.O) {
            return new AlarmScheduler();
        } 
            
        //Job-Service based implementation
        return new JobServiceScheduler();        
    }
    
    /**
     * Adding the same listener twice has no effect.
     */
    public void addListener(AlarmListener listener) {
        synchronized (lock) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Listeners are called while the lock is held, so a listener that adds listeners on another
     * thread will block until the loop ends.
     */
    void notifyAlarm(int id) {
        synchronized (lock) {
            if (this.listeners.isEmpty()) {
                return;
            }
            
            for (AlarmListener listener : this.listeners) {
                listener.onAlarm(id);
            }
        }
    }
    
    /**
     * Callback when a scheduled alarm fires
     */
    public interface AlarmListener {
        
        public void onAlarm(int id);
        
    }
}
