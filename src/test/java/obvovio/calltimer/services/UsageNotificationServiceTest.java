package obvovio.calltimer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.util.Calendar;

import obvovio.calltimer.fragments.MobileDataStats;

/**
 * The usage notification: the plan's data used so far, and a refresh every minute. The tracker's
 * package is instrumented so that its clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "obvovio.calltimer.hangup")
public class UsageNotificationServiceTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsTheCycleUsageAndComesBackEachMinute() {
        Application app = RuntimeEnvironment.getApplication();
        // The usage notification is run with READ_PHONE_STATE granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A 2 GB monthly plan billed on the 15th, on March 10 with 1.5 GB used.
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putInt("sp_pl_bi_da", 15).putLong("sp_pl_raw_da", 2000000000L).commit();
        Calendar now = Calendar.getInstance();
        // Seconds and milliseconds keep their current values. Only the date matters here.
        now.set(2024, Calendar.MARCH, 10, 12, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        // 1.5 GB of the 2 GB plan: the bar's 75.
        MobileDataStats.install(new long[]{10050, 1500000000L, 0});
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        UsageNotificationService service = Robolectric.buildService(UsageNotificationService.class)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowService shadowService = shadowOf(service);
        assertEquals(86, shadowService.getLastForegroundNotificationId());
        Notification notification = shadowService.getLastForegroundNotification();
        assertEquals("ch_id_pe", notification.getChannelId());
        // Ongoing, so the user cannot swipe it away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The notification's RemoteViews are inflated to read their texts.
        View content = notification.contentView.apply(app, null);
        assertEquals("Used: 1.5 GB", text(content, R.id.notification_data_usage_text));
        assertEquals(75, ((ProgressBar) content.findViewById(R.id.notification_data_usage_bar)).getProgress());
        assertEquals("5 days left", text(content, R.id.notification_days_text));

        // The next update is an exact alarm a minute on, which starts the service again.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        // Exactly 60,000 ms on the elapsed-realtime clock.
        assertEquals(SystemClock.elapsedRealtime() + 60000, next.getTriggerAtMs());
        alarms.fireAlarm(next);
        // Firing the alarm starts the service again, which repeats the cycle.
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
