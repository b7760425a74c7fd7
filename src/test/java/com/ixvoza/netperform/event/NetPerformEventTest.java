package com.ixvoza.netperform.event;

import android.app.AlarmManager;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.config.SdkUnderTest;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.tm.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event task of the server's task definition, stored as the download stores it, is run by
 * TaskManager and EventEngine and reaches the app's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPerformEventTest {

    private final List<NetPerformEvent> events = new ArrayList<>();

    @Before
    public void initSdk() throws Exception {
        SdkUnderTest.create(true).init();
        NetPerformContext.addEventListener(events::add);
    }

    /** A time-event task (rule type 0) of today, all day, that notifies after delayMinutes. */
    private static void storeEventTask(int delayMinutes) throws Exception {
        JSONObject task = new JSONObject().put("type", "event_task").put("id", "ev1")
                .put("start_long", SystemInfo.getCurrentTimeMillis() - 60000).put("dur_min", 60)
                .put("task_rule", new JSONObject().put("type", "0").put("hour_of_day_start", 0)
                        .put("hour_of_day_end", 24).put("time_delay_min", delayMinutes))
                .put("task_action", new JSONObject().put("type", "notif").put("notif_title", "Survey")
                        .put("content", "{\"qnn\":1}"));
        TaskManager.importTasks(new JSONArray().put(task));
        TMCoreMediator.getInstance().getSignalMonitor().refresh();
        SdkUnderTest.idle();
    }

    @Test
    public void serverEventTaskReachesTheListener() throws Exception {
        storeEventTask(0);

        assertEquals(1, events.size());
        assertEquals(NetPerformEvent.Type.NOTIFICATION, events.get(0).getType());
        assertEquals("Survey", events.get(0).getNotificationTitle());
        assertEquals("{\"qnn\":1}", events.get(0).getEventContent());
    }

    @Test
    public void delayedEventComesWithTheAlarm() throws Exception {
        storeEventTask(5);
        assertTrue(events.isEmpty());

        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - SystemInfo.getCurrentTimeMillis();
        assertTrue(delay > 290000 && delay <= 300000);
        alarms.fireAlarm(alarm);
        SdkUnderTest.idle();
        assertEquals("Survey", events.get(0).getNotificationTitle());
    }
}
