package com.tm.usage.screen;

import com.tm.common.DateUtil;
import com.tm.common.TrafficRecordFilter;
import com.tm.common.aggregation.Aggregator;
import com.tm.common.aggregation.AggregationKey;
import com.tm.common.aggregation.AggregationType;
import com.tm.common.aggregation.ScreenDayHourEntry;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonObject;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.facetime.AppEvent;
import com.tm.facetime.AppEvent.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ScreenUsageReporter
{

    public ScreenUsageReporter ()
    {
        lastTimestamp = AppPrefs.getScreenLastTrigger(SystemInfo.getCurrentTimeMillis());
    }


    // #### Public Methods ............................................................................................................................

    public boolean appendScreenUsage (StringBuilder builder)
    {

        // Screen interactivity events are only read on API level 28 (P) and above.
        if (ServiceRegistry.getSdkVersion() < android.os.Build.VERSION_CODES.P)
            return false;

        final long startTs = lastTimestamp;
        final long endTs = SystemInfo.getCurrentTimeMillis();

        List<AppEvent> screenEvents = screenEvents(ServiceRegistry.getUsageStatsApi().getEvents(startTs, endTs));
        List<ScreenSession> sessions = toSessions(screenEvents);
        Aggregator<ScreenSession> aggregator = new Aggregator<>(new Aggregator.AggregatorSource<ScreenSession>() {
            @Override
            public AggregationKey toKey (ScreenSession screenSession)
            {
                // A session is counted under the day and hour in which it starts, even if it runs
                // into later hours.
                return new ScreenDayHourEntry(screenSession.start);
            }


            @Override
            public AggregationType getType ()
            {
                return AggregationType.DAY_HOUR;
            }
        });

        aggregator.aggregate(sessions);

        builder.append(new JsonObject()
                                .putObject("screenusage", new JsonObject()
                                        .putLong("version", 1)
                                        .put("startTs", DateUtil.formatTimestamp(startTs))
                                        .put("endTs", DateUtil.formatTimestamp(endTs))
                                        .putObject("aggregates", buildAggregates(aggregator.getSource().getType(), aggregator.getAggregates()))
                                ).toString()
        );

        // Stored only after output was appended, so the next report starts where this one ended.
        saveTimestamp(endTs);
        return true;
    }


    // #### Private Methods ...........................................................................................................................

    private JsonObject buildAggregates (AggregationType aggregationType, HashMap<AggregationKey, List<ScreenSession>> aggregates)
    {
        JsonObject jsonObject = new JsonObject().put("type", aggregationType.getName());

        for (AggregationKey aggregationKey : aggregates.keySet())
        {
            List<ScreenSession> sessions = aggregates.get(aggregationKey);
            jsonObject.putObject("entry", new JsonObject()
                    .putBuilt("key", aggregationKey)
                    .putLong("cnt", sessions.size())
                    .putLong("dur", totalDuration(sessions))
            );
        }
        return jsonObject;
    }



    long lastTimestamp;


    // #### Private Methods ...........................................................................................................................

    private void saveTimestamp (long timestamp)
    {
        lastTimestamp = timestamp;
        AppPrefs.setScreenLastTrigger(lastTimestamp);
    }


    // #### Static Methods ............................................................................................................................

    static List<ScreenSession> toSessions (List<AppEvent> screenEvents)
    {
        List<ScreenSession> sessions = new ArrayList<>();

        if (screenEvents == null)
            return sessions;

        long lastScreenOnTimestamp = 0;
        for (AppEvent screenEvent : sortByTime(screenEvents))
        {
            // A repeated screen-on event replaces the earlier start, so only the latest screen-on
            // opens the session.
            if (screenEvent.getType() == EventType.SCREEN_INTERACTIVE)
            {

                lastScreenOnTimestamp = screenEvent.getTimestamp();
            }
            else if (screenEvent.getType() == EventType.SCREEN_NON_INTERACTIVE && screenEvent.getTimestamp() > lastScreenOnTimestamp && lastScreenOnTimestamp > 0)
            {
                sessions.add(new ScreenSession(lastScreenOnTimestamp, screenEvent.getTimestamp()));
                lastScreenOnTimestamp = 0;
            }
        }

        return sessions;
    }


    static List<AppEvent> screenEvents (List<AppEvent> appEvents)
    {
        if (appEvents == null)
            return new ArrayList<>();

        List<EventType> eventTypes = new ArrayList<>();
        eventTypes.add(EventType.SCREEN_INTERACTIVE);
        eventTypes.add(EventType.SCREEN_NON_INTERACTIVE);

        return TrafficRecordFilter.filterByCategory(appEvents, eventTypes);
    }


    /**
     * Sorts the given list in place and returns the same instance.
     */
    static List<AppEvent> sortByTime (List<AppEvent> events)
    {
        if (events == null)
            return new ArrayList<>();

        Collections.sort(events, new Comparator<AppEvent>() {
            @Override
            public int compare (AppEvent e1, AppEvent e2)
            {
                return Long.compare(e1.getTimestamp(), e2.getTimestamp());
            }
        });

        return events;
    }


    static long totalDuration (List<ScreenSession> sessions)
    {
        long result = 0;
        if (sessions == null)
            return result;

        for(ScreenSession session : sessions)
        {
            // Example: sessions lasting 60000 and 30000 ms give 90000.
            result +=session.duration();
        }

        return result;
    }
}
