/*
 * Schedules alarms through pending broadcasts and delivers them through a receiver registered for
 * one action string built from the app id. The receiver is created on the first schedule. It
 * forwards the id of each matching broadcast to the listeners and, for periodic alarms, arms the
 * next firing itself. One pending intent and one receiver are shared by all schedules on an
 * instance, and cancel removes both.
 */
package com.obmebex.schedule;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.common.DataCodec;
import com.tm.common.IntentUtils;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;

public class AlarmScheduler extends Scheduler {

    public final static String EXTRA_ALARM_ID = "EXTRA_ALARM_ID";
    public final static String EXTRA_PERIODIC = "EXTRA_PERIODIC";


    private String action = null;
    private BroadcastReceiver receiver = null;
    private PendingIntent pendingIntent = null;
    /**
     * Read by the receiver when it arms the next firing of a periodic alarm.
     */
    private long periodMillis = 0;

    @Override
    public void schedulePeriodic(final int id, long periodMillis) {
        registerAlarmReceiver(periodMillis);
        SystemInfo.scheduleAlarm(buildPendingIntent(true, id), periodMillis);
    }

    @Override
    public void scheduleOnce(final int id, long delayMillis) {
        registerAlarmReceiver(delayMillis);
        SystemInfo.scheduleAlarm(buildPendingIntent(false, id), delayMillis);
    }

    @Override
    public void cancel() {
        // Unregistering first stops the receiver from arming a periodic alarm again while cancel
        // runs.
        unregisterAlarmReceiver();
        // Null when nothing was ever scheduled on this instance.
        if (pendingIntent != null) {
            ServiceRegistry.getAlarmApi().cancelAlarm(pendingIntent);
        }
    }

    /**
     * Only the first call creates the receiver; a periodic alarm repeats at the delay of the
     * latest schedule.
     */
    private void registerAlarmReceiver(final long delayMillis) {
        periodMillis = delayMillis;
        if (receiver == null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && intent.getAction().equals(AlarmScheduler.this.getAction())) {
                        // A missing id extra reads as 0.
                        int id = intent.getIntExtra(EXTRA_ALARM_ID, 0);
                        // Listeners are told before the next alarm is armed.
                        notifyAlarm(id);

                        boolean isPeriodic = intent.getBooleanExtra(EXTRA_PERIODIC, false);
                        if (isPeriodic) {
                            // Periodic repetition comes from arming a new alarm on each firing
                            // with the stored period.
                            SystemInfo.scheduleAlarm(buildPendingIntent(true, id), periodMillis);
                        }
                    }
                }
            };

            IntentFilter intFilter = new IntentFilter();
            intFilter.addAction(getAction());
            IntentUtils.registerPrivateReceiver(TMCoreMediator.getContext(), receiver, intFilter);
        }
    }


    /**
     * Unregistering a receiver that is already gone throws IllegalArgumentException, which is
     * ignored. The field is reset, so a new schedule after cancel registers again.
     */
    private void unregisterAlarmReceiver() {
        if (receiver != null) {
            try {
                TMCoreMediator.getContext().unregisterReceiver(receiver);
            } catch (final IllegalArgumentException e) {
            }
            receiver = null;
        }
    }

    /**
     * Each call puts its own id and periodic flag into the scheduler's one intent, which is kept
     * for cancel.
     */
    private PendingIntent buildPendingIntent(boolean isPeriodic, int id) {
        Intent intent = new Intent();
        intent.setAction(getAction());
        intent.putExtra(EXTRA_ALARM_ID, id);
        if (isPeriodic) {
            intent.putExtra(EXTRA_PERIODIC, true);
        }
        // Request code 0 with the same action matches the earlier pending intent, and
        // FLAG_UPDATE_CURRENT replaces its extras rather than creating a second one.
        pendingIntent = PendingIntent.getBroadcast(TMCoreMediator.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }


    private String getAction() {
        if (action == null) {
            // Computed once, so the filter and every intent use the identical action.
            action = DataCodec.prefixWithId("alarm.service.update");
        }
        return action;
    }

}
