package obvovio.calltimer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

import obvovio.calltimer.activities.FloatMainActivity;
import obvovio.calltimer.fragments.MobileDataStats;

/**
 * The floating indicator: the switch starts its service, which draws it over the apps picked for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatIndicatorServiceTest {

    /** The indicator's text, or null while no indicator is drawn. */
    private static String indicatorText(ShadowWindowManagerImpl windows) {
        // Other windows may be present. The indicator is the view holding the indicator text.
        for (View view : windows.getViews()) {
            TextView text = view.findViewById(R.id.float_indicator_text);
            if (text != null) {
                return text.getText().toString();
            }
        }
        return null;
    }

    @Test
    public void switchStartsTheIndicatorOverAListedAppUntilTheServiceStops() {
        Application app = RuntimeEnvironment.getApplication();
        // The indicator needs both overlay and usage-stats access.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The switch starts off, so one click turns it on.
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putBoolean("sp_fnactive", false)
                .putStringSet("sp_fialist", Collections.singleton("com.example.maps")).commit();
        // 250,000,000 bytes shows as "Used: 250 MB" in decimal megabytes.
        MobileDataStats.install(new long[]{10050, 250000000L, 0});
        ShadowUsageStatsManager usageStats = shadowOf(app.getSystemService(UsageStatsManager.class));
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

        FloatMainActivity activity = Robolectric.buildActivity(FloatMainActivity.class).setup().get();
        activity.findViewById(R.id.float_main_switch).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatIndicatorService.class.getName(), start.getComponent().getClassName());

        // Maps came to the foreground a second ago, so it is the app on top when the service first
        // checks.
        usageStats.addEvent("com.example.maps", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Built with the intent the switch sent, so the service sees what the activity passed.
        ServiceController<FloatIndicatorService> service = Robolectric.buildService(FloatIndicatorService.class, start)
                .create().startCommand(0, 1);
        // FloatMainActivity starts it again on each stop while the switch is on.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Id 87, apart from the usage notification's 86.
        assertEquals(87, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Used: 250 MB", indicatorText(windows));

        // Events are read up to the time of the check, without that very millisecond.
        usageStats.addEvent("com.example.other", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Within 200 ms a check sees the other app on top and removes the indicator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(indicatorText(windows));

        // Once the service stops, nothing polls any more.
        service.destroy();
        // Maps is on top again, yet after destroy() no check runs to redraw the indicator.
        usageStats.addEvent("com.example.maps", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(indicatorText(windows));
    }
}
