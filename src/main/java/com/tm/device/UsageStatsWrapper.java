package com.tm.device;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import com.tm.facetime.AppEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps UsageStatsManager; below LOLLIPOP every query returns an empty list.
 */
public class UsageStatsWrapper implements com.tm.t.platform.UsageStatsProvider {

    private Context context;

    UsageStatsWrapper(Context context) {
        this.context = context;
    }

    private UsageStatsManager usageStatsManager;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("WrongConstant")
    private UsageStatsManager getUsageStatsManager() {
        if (usageStatsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            // Looked up by service name string, which is why the WrongConstant lint check is
            // suppressed.
            usageStatsManager = (UsageStatsManager) context.getSystemService("usagestats");
        }
        return usageStatsManager;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public List<UsageStats> queryUsageStats(int interval, long beginTime, long endTime) {
        if (getUsageStatsManager() != null) {
            // The platform result is passed through unchanged, so it may be empty.
            return usageStatsManager.queryUsageStats(interval, beginTime, endTime);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public List<AppEvent> getEvents(long begin, long end) {
        List<AppEvent> appEvents = new ArrayList<>();
        if (getUsageStatsManager() != null) {
            UsageEvents usageEvents = usageStatsManager.queryEvents(begin, end);
            if (usageEvents != null) {
                while (usageEvents.hasNextEvent()) {
                    // A new Event is created for each entry because each AppEvent is built from
                    // the Event filled in on that pass.
                    UsageEvents.Event event = new UsageEvents.Event();
                    // Only events that were actually filled in are converted; the order of the
                    // query is kept.
                    boolean hasNext = usageEvents.getNextEvent(event);
                    if (hasNext) {
                        AppEvent appEvent = AppEvent.fromUsageEvent(event);
                        appEvents.add(appEvent);
                    }
                }
            }
        }
        return appEvents;
    }
}
