package com.tm.usage.notification;

import com.tm.common.DateUtil;
import com.tm.common.TrafficRecordFilter;
import com.tm.common.aggregation.Aggregator;
import com.tm.common.aggregation.AggregationKey;
import com.tm.common.aggregation.AggregationType;
import com.tm.common.aggregation.PackageDayHourEntry;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonObject;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.facetime.AppEvent;
import com.tm.facetime.AppEvent.EventType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationUsageReporter
{
    long lastTimestamp;


    public  NotificationUsageReporter ()
    {
        // Resumes from the stored trigger time, falling back to the current time on first use so
        // the first report covers an empty window.
        lastTimestamp = AppPrefs.getNotificationLastTrigger(SystemInfo.getCurrentTimeMillis());
    }


    // #### Public Methods ............................................................................................................................

    public boolean appendNotifications (StringBuilder builder)
    {

        // Notification events are only read on API level 23 (M) and above; older devices report
        // nothing and the stored timestamp is left untouched.
        if (ServiceRegistry.getSdkVersion() < android.os.Build.VERSION_CODES.M)
            return false;

        final long startTs = lastTimestamp;
        final long endTs = SystemInfo.getCurrentTimeMillis();

        // The window runs from the previous report's end to now, so consecutive reports do not
        // overlap.
        List<NotificationEntry> notificationEntries = toNotificationEntries(ServiceRegistry.getUsageStatsApi().getEvents(startTs, endTs));

        Aggregator<NotificationEntry> aggregator = new Aggregator<>(new Aggregator.AggregatorSource<NotificationEntry>() {
            @Override
            public AggregationKey toKey (NotificationEntry notificationEntry)
            {
                return new PackageDayHourEntry(notificationEntry.packageName, notificationEntry.timestamp);
            }


            @Override
            public AggregationType getType ()
            {
                return AggregationType.PACKAGE_DAY_HOUR;
            }
        });

        // Entries are grouped per package, day and hour; each group's size becomes its count.
        aggregator.aggregate(notificationEntries);

        builder.append(new JsonObject()
                .putObject("Notifications", new JsonObject()
                        .putLong("version", 1)
                        .put("startTs", DateUtil.formatTimestamp(startTs))
                        .put("endTs", DateUtil.formatTimestamp(endTs))
                        .putObject("aggregates", buildAggregates(aggregator.getSource().getType(), aggregator.getAggregates()))
                ).toString()
        );

        // Saved only after the JSON has been appended, so a failure earlier in this method leaves
        // the window to be reported again next time.
        saveTimestamp(endTs);
        return true;
    }


    // #### Private Methods ...........................................................................................................................

    private JsonObject buildAggregates (AggregationType aggregationType, HashMap<AggregationKey, List<NotificationEntry>> aggregates)
    {
        JsonObject jsonObject = new JsonObject().put("type", aggregationType.getName());

        for (AggregationKey aggregationKey : aggregates.keySet())
        {
            jsonObject.putObject("entry", new JsonObject()
                    .putBuilt("key", aggregationKey)
                    .putLong("cnt", aggregates.get(aggregationKey).size())
			);
        }
        return jsonObject;
    }


    private void saveTimestamp (long timestamp)
    {
        lastTimestamp = timestamp;
        AppPrefs.setNotificationLastTrigger(lastTimestamp);
    }


    // #### Static Methods ............................................................................................................................

    static List<NotificationEntry> toNotificationEntries (List<AppEvent> appEvents)
    {
        List<NotificationEntry> notificationEntries = new ArrayList<>();

		if (appEvents == null)
			return notificationEntries;

        // Starting from 0 and an empty name makes the first event always pass the 2 second check.
        long lastTimestamp = 0;
        String lastPackageName = "";
        List<EventType> eventTypes = new ArrayList<>();
        eventTypes.add(EventType.USER_INTERACTION);
        List<AppEvent> filteredEvents = TrafficRecordFilter.filterByCategory(appEvents, eventTypes);
        for (AppEvent appEvent : filteredEvents)
        {
            // events of the same package within 2 seconds count only once
            if (appEvent.getTimestamp() - lastTimestamp > 2000 || ! lastPackageName.equals(appEvent.getPackageName()))
                notificationEntries.add(new NotificationEntry(lastTimestamp = appEvent.getTimestamp(), lastPackageName = appEvent.getPackageName()));
        }

        return notificationEntries;
    }
}
