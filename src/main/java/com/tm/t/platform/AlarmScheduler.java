/*
 * Sets, cancels and delays alarms that fire a PendingIntent, keyed by alarm type or delay.
 */
package com.tm.t.platform;

import android.app.PendingIntent;

public interface AlarmScheduler {

    void setAlarm(int alarmType, long triggerAtMs, PendingIntent pendingIntent);

    void cancelAlarm(PendingIntent pendingIntent);

    void setDelayedAlarm(PendingIntent pendingIntent, long delayMs);
}
