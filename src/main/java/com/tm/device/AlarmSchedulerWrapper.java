/*
 * Schedules and cancels PendingIntent alarms through an AlarmManager fetched on first use, and
 * does nothing when the service lookup gives null. setDelayedAlarm chooses the alarm call by API
 * level: setExact on 19 to 22, setExactAndAllowWhileIdle on 23 and above, and a plain set
 * otherwise or when the exact call throws. Each delayed trigger time is
 * SystemInfo.getCurrentTimeMillis plus the delay, passed with the RTC_WAKEUP type.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.tm.common.Logger;
import com.tm.network.SystemInfo;
import com.tm.t.platform.AlarmScheduler;

public class AlarmSchedulerWrapper implements AlarmScheduler {
    private Context context;
    private AlarmManager alarmManager;

    AlarmSchedulerWrapper(Context context) {
        this.context = context;
    }

    /**
     * Tries the lookup again on each call while the field is still null.
     */
    private AlarmManager obtainAlarmManager() {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    @Override
    public void cancelAlarm(PendingIntent pendingIntent) {
        if (obtainAlarmManager() != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    @Override
    public void setAlarm(int rtcType, long startTime, PendingIntent pendingIntent) {
        if (obtainAlarmManager() != null) {
            alarmManager.set(rtcType, startTime, pendingIntent);
        }
    }

    /**
     * Any alarm already set for the same intent is cancelled first, so only one pending alarm
     * exists per intent. The trigger time is current time plus delayMs; for example, delayMs 60000
     * fires about one minute after the call.
     */
    @Override
    public void setDelayedAlarm(PendingIntent alarmIntent, long delayMs) {
        if (obtainAlarmManager() == null) {
            return;
        }

        // A null intent skips the cancel, but it is still passed on to the alarm calls below.
        if (alarmIntent != null) {
            Logger.logInfoFor(SystemInfo.class, "cancel alarm for event delay");
            alarmManager.cancel(alarmIntent);
        }
        // Stays false when the SDK is below 19 or when either exact call throws, and in both cases
        // control goes to the inexact alarm below.
        boolean useExact = false;
        try {
            int sdkVersion = ServiceRegistry.getSdkVersion();
            if (sdkVersion >= 19 && sdkVersion < 23) {
                setExactAlarm(alarmIntent, delayMs);
                useExact = true;
            }
            else if (sdkVersion >= 23) {
                setExactAlarmWhileIdle(alarmIntent, delayMs);
                useExact = true;
            }
        } catch (Exception e1) {
            // Any exception from the exact calls is only logged, so the inexact alarm below still
            // gets set.
            Logger.logInfoFor(AlarmSchedulerWrapper.class, "could not invoke AlarmManager.setExact");
        }
        // fall back to an inexact alarm when no exact one could be set
        if (!useExact) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTimeMillis() + delayMs, alarmIntent);
        }
        Logger.logInfoFor(AlarmSchedulerWrapper.class, "alarm  for delayed event set");
    }

    @TargetApi(23)
    private void setExactAlarmWhileIdle(PendingIntent alarmIntent, long delayMs) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTimeMillis() + delayMs, alarmIntent);
    }

    @TargetApi(19)
    private void setExactAlarm(PendingIntent alarmIntent, long delayMs) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTimeMillis() + delayMs, alarmIntent);
    }
}
