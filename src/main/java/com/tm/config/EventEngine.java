/*
 * Receives trigger events, checks each one against the matching rule-based event task and turns a
 * passing one into a notification event for the registered listeners. dispatch posts each event to
 * a Handler as a message keyed by the event type's ordinal, and handleMessage rebuilds the event
 * and routes it to the time path or the redial path. Both paths find the task and run per-task
 * counters kept in preferences. scheduleEvent then either notifies listeners at once or sets an
 * alarm whose broadcast returns to onReceive, and pendingEvents lets unregister cancel those
 * alarms.
 */
package com.tm.config;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.tm.common.DataCodec;
import com.tm.common.IntentUtils;
import com.tm.common.Logger;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.AlarmScheduler;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.prefs.PrefsEditor;
import com.tm.task.NotificationTask;
import com.tm.task.ScheduleRule;
import com.tm.task.ScheduledTask;
import com.tm.task.TaskManager;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.event.NetPerformEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The event engine processes time and redial trigger events, validates them against the scheduled event tasks
 * and notifies the listeners with a notification event, either immediately or through a delayed alarm.
 *
 */
public class EventEngine extends BroadcastReceiver implements Handler.Callback
{
    /**
     * Guards listeners: addListener and notifyListeners both synchronize on it, so no listener can
     * be added while a notification loop runs.
     */
    private static final Object LOCK = new Object();

    private final ArrayList<NetPerformEventListener> listeners = new ArrayList<>();

    /**
     * The handler queueing trigger events.
     */
    private Handler handler;

    /**
     * The event engine's rule store for schedule-based tasks.
     */
    private TaskManager ruleStore;

    /**
     * The wake lock for this receiver.
     */
    private PowerManager.WakeLock wakeLock;

    private Calendar calendar;

    /**
     * Events that have an alarm set; scheduleEvent adds to it, and unregister cancels each event's
     * alarm and then clears the list.
     */
    private List<NetPerformEvent> pendingEvents = new ArrayList<NetPerformEvent>();

    /**
     * The Handler takes the Looper of the thread that constructs the engine, so handleMessage runs
     * on that thread. The receiver is registered for the same prefixed action that
     * buildAlarmIntent puts into its alarm intents, which is how delayed events reach onReceive.
     */
    EventEngine()
    {
        handler = new Handler(this);

        ruleStore = TMCoreMediator.getInstance().getTaskManager();
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(SystemInfo.getCurrentTimeMillis());

        IntentFilter eventFilter = new IntentFilter();
        eventFilter.addAction(DataCodec.prefixWithId("TM_EVENT_DELAYED"));
        IntentUtils.registerPrivateReceiver(TMCoreMediator.getContext(), this, eventFilter);
    }

    /**
     * Queues an event for processing by the worker thread.
     */
    void dispatch(TriggerEvent event)
    {
        if(handler != null)
        {
            Message msg = new Message();
            msg.what = event.typeOrdinal;
            if(event.extras != null)
            {
                msg.setData(event.extras);
            }
            if(event.type == TriggerEvent.EventType.TIME_EVENT)
            {
                // A time event is dropped when one of the same type is already waiting, so
                // repeated triggers and the retransmission message collapse into one; redial
                // events are queued every time.
                if(handler.hasMessages(event.typeOrdinal))
                {
                    // Skip a time event that is already queued
                    return;
                }
            }

            Logger.logInfo("TMEventEngine", "Send event to engine: " + event.type.toString());

            handler.sendMessage(msg);
        }
    }

    /*
     *  Dispatches queued trigger events to their handlers.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            // An ordinal outside the enum throws here and is reported by the catch below; event
            // types other than time and redial fall through the switch and are ignored.
            TriggerEvent.EventType eventType = TriggerEvent.EventType.values()[msg.what];
            Bundle bundle = msg.getData();

            TriggerEvent event;

            switch(eventType)
            {
                case TIME_EVENT:
                    event = new TriggerEvent(eventType, bundle);
                    handleTimeEvent(event);
                    break;
                case REDIALING_EVENT:
                    event = new TriggerEvent(eventType, bundle);
                    handleRedialEvent(event);
                    break;
            }

        }
        catch(Exception e)
        {
            TMCoreMediator.reportException(e);
        }
        return false;
    }

    private void handleTimeEvent(TriggerEvent event)
    {
        Logger.logInfo("TMEventEngine", "handle time event: " + event.type.toString());

        ScheduledTask mschedule = findTask("event_task", event.typeOrdinal);

        // Only a task with both a rule and an action counts, and an active task is skipped, so
        // once isEventValid activates a task, later time events do nothing for it.
        if(mschedule != null && mschedule.hasTaskRule && mschedule.hasTaskAction)
        {
            if(!mschedule.isActive())
            {
                Logger.logInfo("TMEventEngine", "task received");
                Logger.logInfo("TMEventEngine", "message transmitted");

                final ScheduleRule rule = mschedule.rule;

                if(isEventValid(mschedule, rule))
                {
                    Logger.logInfo("TMEventEngine", "Event valid");

                    scheduleEvent(mschedule, rule);

                    // Reschedule message if retransmission is enabled.
                    if(rule.intervalSec > 0)
                    {
                        handler.removeMessages(event.typeOrdinal);
                        handler.sendEmptyMessageDelayed(event.typeOrdinal, (rule.intervalSec * 1000L));

                        Logger.logInfo("TMEventEngine", "Event retransmission");
                    }
                }
            }
        }
    }

    private void handleRedialEvent(TriggerEvent event)
    {
        Logger.logInfo("TMEventEngine", "handle redial event: " + event.type.toString());

        int dialingDuration = 0;
        int dialingTimespan = 0;

        Bundle bundle = event.extras;

        // Missing extras leave duration and timespan at 0, which passes the range checks only if
        // the rule's bounds admit zero.
        if(bundle != null)
        {
            dialingDuration = bundle.getInt("CALL_DUR", 0);
            dialingTimespan = bundle.getInt("CALL_TIMESPAN", 0);
        }


        ScheduledTask mschedule = findTask("event_task", event.typeOrdinal);

        if(mschedule != null && mschedule.hasTaskRule && mschedule.hasTaskAction)
        {
            if(!mschedule.isActive())
            {

                final ScheduleRule rule = mschedule.rule;

                if(isRedialValid(mschedule, rule, dialingDuration, dialingTimespan))
                {
                    scheduleEvent(mschedule, rule);
                }
            }
        }
    }


    /**
     * The wait is the larger of two values: the time until the rule's hour window opens, and
     * timeDelayMinAlt minutes. For example, inside the window with a delay of 5, the wait is
     * 300000 ms and an alarm is set; inside the window with a delay of 0, the listeners run at
     * once.
     */
    private void scheduleEvent(ScheduledTask mschedule, ScheduleRule rule)
    {
        final NetPerformEvent netPerformEvent = createNotificationEvent(mschedule.action);

        if(netPerformEvent != null)
        {
            final long delayForDay = delayUntilHourWindow(rule.hourStart, rule.hourEnd);
            final long max = Math.max(delayForDay, (rule.timeDelayMinAlt * 60000L));

            Logger.logInfo("TMEventEngine", "delayForDay: " + delayForDay + " max: " + max + " rule.delay: " + rule.timeDelayMinAlt);

            if(max > 0)
            {
                scheduleAlarm(netPerformEvent, max);

                // contains relies on NetPerformEvent's equals, so an equal event is recorded only
                // once even when its alarm is set again.
                if(!pendingEvents.contains(netPerformEvent))
                {
                    pendingEvents.add(netPerformEvent);
                }
            }
            else
            {
                // Acquire a wake lock only if the screen is not already on.
                if(!TMCoreMediator.getInstance().getScreenState().isScreenOn())
                {
                    acquireWakeLock();
                }

                // Run synchronously the listeners and release lock when done
                notifyListeners(netPerformEvent);

                releaseWakeLock();
            }
        }
    }

    private void scheduleAlarm(NetPerformEvent netPerformEvent, long delay)
    {
        SystemInfo.scheduleAlarm(buildAlarmIntent(netPerformEvent), delay);
    }

    private PendingIntent buildAlarmIntent(NetPerformEvent netPerformEvent)
    {
        // unregister calls this again to cancel an alarm, and the rebuilt PendingIntent matches
        // only while the event's hashCode is the same as when the alarm was set.
        final Intent intent = IntentUtils.putParcelableExtra(new Intent(DataCodec.prefixWithId("TM_EVENT_DELAYED")), "TM_EVENT_DELAYED_EXTRA", netPerformEvent);

        // The request code is derived from the event, so each pending event keeps its own alarm
        // intent and extras.
        return PendingIntent.getBroadcast(TMCoreMediator.getContext(), netPerformEvent.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Only the private delayed-event action that carries its extra is handled, and the
            // wake lock is held from before the event is read until every listener returns.
            if(intent != null && intent.getAction() != null && intent.getAction().equals(DataCodec.prefixWithId("TM_EVENT_DELAYED")))
            {
                if(intent.hasExtra("TM_EVENT_DELAYED_EXTRA"))
                {
                    Logger.logInfo("TMEventEngine", "received alarm");

                    acquireWakeLock();

                    final NetPerformEvent netPerformEvent = (NetPerformEvent) IntentUtils.getParcelableExtra(intent, "TM_EVENT_DELAYED_EXTRA");

                    notifyListeners(netPerformEvent);

                    releaseWakeLock();
                }
            }
        }
        catch(Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    private void acquireWakeLock()
    {
        try
        {
            // Any lock still held is released before a new one is made, so repeated calls hold at
            // most one lock through this field.
            if(wakeLock != null)
            {
                wakeLock.release();
            }

            wakeLock = ServiceRegistry.getPowerApi().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TMEventEngine Wakelock");

            if(wakeLock != null)
            {
                wakeLock.acquire();
            }
        }
        catch(Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    private void releaseWakeLock()
    {
        try
        {
            if(wakeLock != null)
            {
                wakeLock.release();
            }

            wakeLock = null;
        }
        catch(Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    /**
     * Counts the event against numEvents and, once that count is reached, against recurrency. For
     * example, numEvents 3 passes only every third call; with recurrency 2, the first passing call
     * returns true and the second activates the task and returns false. A recurrency of 1
     * activates the task on every call, even when the count has not been reached.
     */
    private boolean isEventValid(ScheduledTask mschedule, ScheduleRule rule)
    {
        final boolean hasEventCount = checkTmEventCount(mschedule.id, rule.numEvents);
        boolean hasRecurrenceState = false;

        if(hasEventCount)
        {
            hasRecurrenceState = checkRoEventCount(mschedule.id, rule.recurrency);
        }

        if(hasRecurrenceState || rule.recurrency == 1)
        {
            mschedule.activate();
        }

        return hasEventCount && !hasRecurrenceState;
    }

    private boolean isRedialValid(ScheduledTask mschedule, ScheduleRule rule, int dialingDuration, int dialingTimespan)
    {
        // Both duration bounds are inclusive, so min 5 and max 30 seconds accept 5 through 30. A
        // call outside the duration window or the timespan returns before any counter in
        // preferences is touched.
        final boolean withinDuration = dialingDuration >= rule.redialMinDurSec && dialingDuration <= rule.redialMaxDurSec;
        final boolean withinTimespan = dialingTimespan <= rule.redialTimespanSec;

        if(!withinDuration || !withinTimespan)
        {
            return false;
        }

        final boolean hasEventCount = checkTmEventCount(mschedule.id, rule.numEvents);
        boolean hasRecurrenceState = false;

        if(hasEventCount)
        {
            hasRecurrenceState = checkRoEventCount(mschedule.id, rule.recurrency);
        }

        if(hasRecurrenceState || rule.recurrency == 1)
        {
            mschedule.activate();
        }

        return withinDuration && withinTimespan && hasEventCount && !hasRecurrenceState;
    }

    /**
     * Keeps a per-task counter in preferences under the id plus "_roEventCount". It increments the
     * counter and returns true when it reaches limit, resetting it to 0; with limit 3 the stored
     * value goes 1, 2, then 0 with true. A limit of 1 or less returns false without counting.
     */
    private boolean checkRoEventCount(String taskType, int limit)
    {
        final String key = taskType + "_roEventCount";

        if(limit <= 1)
        {
            return false;
        }

        boolean acceptedCount;
        int countCurrent = AppPrefs.getInt(key, 0);

        acceptedCount = ++countCurrent >= limit;

        final PrefsEditor prefsEditor = new PrefsEditor();

        prefsEditor.put(key, acceptedCount ? 0 : countCurrent);
        prefsEditor.apply();

        return acceptedCount;
    }

    /**
     * Counts the same way under "_tmEventCount", except that a limit of 1 or less returns true
     * without touching preferences, so every event passes.
     */
    private boolean checkTmEventCount(String taskType, int limit)
    {
        final String key = taskType + "_tmEventCount";

        if(limit <= 1)
        {
            return true;
        }

        boolean acceptedCount;
        int countCurrent = AppPrefs.getInt(key, 0);

        acceptedCount = ++countCurrent >= limit;

        final PrefsEditor prefsEditor = new PrefsEditor();

        prefsEditor.put(key, acceptedCount ? 0 : countCurrent);
        prefsEditor.apply();

        return acceptedCount;
    }

    /**
     * Returns 0 inside the window, and otherwise the milliseconds until the next window start.
     * Minute and second are zeroed before the hour is set, so start and end are today at
     * startHour:00 and endHour:00, both inclusive. With 9 and 17: 07:30 gives 5400000 (1.5 h),
     * 12:00 gives 0, and 18:10 falls through to tomorrow's 09:00, giving 53400000. The shared
     * calendar field is overwritten on each call.
     */
    private long delayUntilHourWindow(int startHour, int endHour)
    {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");

        final long timeInMillis = SystemInfo.getCurrentTimeMillis();

        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);

        Logger.logInfo("TMEventEngine", "current: " + format.format(calendar.getTime()));

        long startTime;
        long endTime;

        calendar.set(Calendar.HOUR_OF_DAY, startHour);

        startTime = calendar.getTimeInMillis();

        Logger.logInfo("TMEventEngine", "start hour: " + format.format(calendar.getTime()));

        calendar.set(Calendar.HOUR_OF_DAY, endHour);

        endTime = calendar.getTimeInMillis();

        Logger.logInfo("TMEventEngine", "end hour: " + format.format(calendar.getTime()));

        if(startTime <= timeInMillis && timeInMillis <= endTime)
        {
            return 0;
        }
        else if(timeInMillis < startTime)
        {
            return Math.abs(startTime - timeInMillis);
        }
        else
        {
            calendar.set(Calendar.HOUR_OF_DAY, startHour);
            calendar.add(Calendar.DAY_OF_YEAR, 1);

            return Math.abs(calendar.getTimeInMillis() - timeInMillis);
        }
    }


    private NetPerformEvent createNotificationEvent(NotificationTask task)
    {
        NetPerformEvent event = null;

        // Only a task of type "notif" yields an event; any other type, or a null task, gives null,
        // and scheduleEvent then does nothing.
        if(task != null && task.type.equals("notif"))
        {
            event = new NetPerformEvent();
            event.setType(NetPerformEvent.Type.NOTIFICATION);
            event.setNotificationTickerText(task.tickerText);
            event.setNotificationTitle(task.title);
            event.setNotificationSummary(task.summary);
            event.setEventContent(task.content);
            event.setNotificationToneEnabled(task.playTone);

            if(task.action != null)
            {
                event.setNotificationActionDescription(task.action);
            }
        }

        return event;
    }

    private ScheduledTask findTask(String type, int moduleTypeId)
    {
        if(ruleStore != null)
        {
            // Looks only at tasks active at the current time and returns the first one whose type
            // matches and whose rule type is the ordinal as a decimal string (ordinal 1 matches
            // "1"); returns null when none match.
            final List<ScheduledTask> managedTasks = ruleStore.getTasksAt(SystemInfo.getCurrentTimeMillis());

            if(!managedTasks.isEmpty())
            {
                for(ScheduledTask task : managedTasks)
                {
                    if(task != null && task.type.equals(type) && task.hasTaskRule && task.rule.type.equals(String.valueOf(moduleTypeId)))
                        return task;
                }
            }
        }

        return null;
    }

    void addListener(NetPerformEventListener listener)
    {
        synchronized(LOCK)
        {
            if(!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    /**
     * Called from scheduleEvent and onReceive. Listeners run one after another while LOCK is held,
     * so a slow listener delays the others and blocks addListener.
     */
    private void notifyListeners(NetPerformEvent netPerformEvent)
    {
        synchronized(LOCK)
        {
            for(final NetPerformEventListener listener : listeners)
            {
                listener.onValidatedEvent(netPerformEvent);
            }
        }
    }

    void unregister()
    {
        Logger.logInfo("TMEventEngine", "unregister event engine");

        // Removes queued messages of every event type. Pending alarms are cancelled inside this
        // loop, so only when at least one type still had a queued message, and the list is emptied
        // at the first such type.
        for(TriggerEvent.EventType eventType : TriggerEvent.EventType.values())
        {
            if(handler != null && handler.hasMessages(eventType.ordinal()))
            {
                handler.removeMessages(eventType.ordinal());

                Logger.logInfo("TMEventEngine", "remove event from message queue: " + eventType.toString());

                if(!pendingEvents.isEmpty())
                {
                    for(NetPerformEvent event : pendingEvents)
                    {
                        final PendingIntent pendingIntent = buildAlarmIntent(event);
                        final AlarmScheduler alarmScheduler = ServiceRegistry.getAlarmApi();

                        if(pendingIntent != null)
                        {
                            alarmScheduler.cancelAlarm(pendingIntent);
                        }

                        Logger.logInfo("TMEventEngine", "canceled alarm for event: " + event.getType().toString());
                    }

                    pendingEvents.clear();
                }
            }
        }
    }
}
