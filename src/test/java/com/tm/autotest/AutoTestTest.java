package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.tm.config.SdkUnderTest;
import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;
import com.tm.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The automatic tests of a server task: a speed test, a data transfer and a call, each run when
 * its alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void startCollecting() throws Exception {
        server = new StandInServer();
        server.start();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SdkUnderTest.start(SdkUnderTest.create(true));
    }

    @After
    public void stopSdk() {
        SdkUnderTest.stop();
        server.stop();
    }

    private static int count(String outcome, long taskId) {
        return AppPrefs.getInt("CNT_" + outcome + "_" + taskId, 0);
    }

    private static boolean ended(long taskId) {
        return count("SUCCESS", taskId) + count("FAIL", taskId) > 0;
    }

    private static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(ShadowAlarmManager alarms, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(action)) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void eachTaskRunsWhenItsAlarmFires() throws Exception {
        // a task definition of the server, as the core imports it and selects its current tasks
        long now = System.currentTimeMillis();
        TaskManager.importTasks(new JSONArray("[{\"type\":\"autotest_task\",\"name\":\"auto\",\"id\":\"1\","
                + "\"start_long\":" + (now - 60000) + ",\"dur_min\":60,\"KEY_TASKS_AUTO_START\":1,\"auto_cfg\":{"
                + "\"core.auto.cfg.seq.tasks\":["
                + "{\"core.auto.cfg.task.type\":1,\"core.auto.cfg.task.id\":11,\"core.auto.cfg.task.exeper\":60000,\"core.auto.cfg.task.def\":1,"
                + "\"core.auto.cfg.task.st\":{\"core.st.dl\":1,\"core.st.ul\":0,\"core.st.ping.http\":1,\"core.st.ping\":0,\"core.st.web\":0}},"
                + "{\"core.auto.cfg.task.type\":3,\"core.auto.cfg.task.id\":13,\"core.auto.cfg.task.exeper\":60000},"
                + "{\"core.auto.cfg.task.type\":2,\"core.auto.cfg.task.id\":12,\"core.auto.cfg.task.exeper\":60000,"
                + "\"core.auto.cfg.task.call\":{\"core.call.gen\":0,\"core.call.mo.dur\":1,\"core.call.mo.num\":\"+4912345678\"}}]}}]"));
        TMCoreMediator.getInstance().getTaskManager().refresh();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> tasks = alarmsOf(alarms, "com.tm.autotest.");
        assertEquals("session " + TMCoreMediator.getSession(), 3, tasks.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : tasks) {
            alarms.fireAlarm(alarm);
        }
        // the call's start and end alarms fire when they are due
        SdkUnderTest.runMainLoopUntil(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarmsOf(alarms, "com.tm.qos.Callgenerator.")) {
                if (alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                    alarms.fireAlarm(alarm);
                }
            }
            return ended(11) && ended(12) && ended(13);
        }, 20000);

        assertEquals(1, count("SUCCESS", 11));
        assertNotNull(server.reports.await("stType{automatic}", 0, 10000));
        // the data transfer ends when the backend acknowledges its report
        assertEquals(1, count("SUCCESS", 13));
        // calls are placed only up to API 26; on 35 the task fails when its start alarm fires
        assertEquals(1, count("FAIL", 12));
        for (long task : new long[]{11, 12, 13}) {
            assertEquals(1, count("ATTEMPT", task));
        }
        // the call's line in the task dump is separated by semicolons only
        String dump = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("AutoTestDump_") && item.msg.startsWith("CALLEVENT;")) {
                dump = item.msg;
            }
        }
        assertNotNull(dump);
        assertFalse(dump, dump.contains("|"));
    }

    @Test
    public void calledNumbersComeFromTheConfigurationsJsonArray() throws Exception {
        CallConfig config = new CallConfig();
        config.fromJson(new JSONObject("{\"core.call.gen\":1,\"core.call.mt.num\":[\"+491\",\"+492\"]}"));
        assertArrayEquals(new String[] {"+491", "+492"}, config.getMtNumbers());
    }
}
