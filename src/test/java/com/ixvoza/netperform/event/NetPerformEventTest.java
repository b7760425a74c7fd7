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

import standin.StandInServer;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event task of the server's task definition is run by TaskManager and EventEngine and reaches
 * the app's listener; a questionnaire's answers go to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPerformEventTest {

    private static final String QUESTIONNAIRE = "{\"qnn\":1}";

    private final List<NetPerformEvent> events = new CopyOnWriteArrayList<>();

    @Before
    public void initSdk() throws Exception {
        SdkUnderTest.create(true).init();
        NetPerformContext.addEventListener(events::add);
    }

    /** A time-event task (rule type 0) of today, all day, that notifies after delayMinutes. */
    private static JSONObject eventTask(int delayMinutes) throws Exception {
        return new JSONObject().put("type", "event_task").put("id", "ev1")
                .put("start_long", SystemInfo.getCurrentTimeMillis() - 60000).put("dur_min", 60)
                .put("task_rule", new JSONObject().put("type", "0").put("hour_of_day_start", 0)
                        .put("hour_of_day_end", 24).put("time_delay_min", delayMinutes))
                .put("task_action", new JSONObject().put("type", "notif").put("notif_title", "Survey")
                        .put("content", QUESTIONNAIRE));
    }

    @Test
    public void questionnaireReachesTheServerWhoseTaskDefinitionBringsTheEvent() throws Exception {
        StandInServer server = new StandInServer();
        server.start();
        try {
            server.downloads.publishTasks(5, new JSONArray().put(eventTask(0)));
            server.reports.answerTaskDef(5);
            NetPerformContext.start(null);
            NetPerformEvent questionnaire = new NetPerformEvent();
            questionnaire.setType(NetPerformEvent.Type.QUESTIONNAIRE);
            questionnaire.setEventContent(QUESTIONNAIRE);
            questionnaire.sendEventToServer();

            String ticket = "QuestionaireTickets{" + Base64.getEncoder().encodeToString(QUESTIONNAIRE.getBytes()) + "}";
            assertNotNull(server.reports.await(ticket, 0, 10000));
            for (int i = 0; i < 500 && events.isEmpty(); i++) {
                SdkUnderTest.idle();
                Thread.sleep(20);
            }
            assertEquals(NetPerformEvent.Type.NOTIFICATION, events.get(0).getType());
            assertEquals("Survey", events.get(0).getNotificationTitle());
            assertEquals(QUESTIONNAIRE, events.get(0).getEventContent());
        } finally {
            SdkUnderTest.stop();
            server.stop();
        }
    }

    @Test
    public void delayedEventComesWithTheAlarm() throws Exception {
        // stored as the task download stores it, then the day's schedule is read
        TaskManager.importTasks(new JSONArray().put(eventTask(5)));
        TMCoreMediator.getInstance().getTaskManager().refresh();
        SdkUnderTest.idle();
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
