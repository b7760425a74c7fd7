package obvovio.calltimer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Collections;

/**
 * The floating indicator: drawn over the apps picked for it while the service polls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceStats.class)
public class FloatIndicatorServiceTest {

    @Test
    public void indicatorShowsOverAListedAppWhileTheServiceRuns() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putStringSet("sp_fialist", Collections.singleton("com.example.maps")).commit();
        ShadowDeviceStats.setMobileBytes(app, 250000000L);
        ShadowUsageStatsManager usageStats = shadowOf(app.getSystemService(UsageStatsManager.class));
        usageStats.addEvent("com.example.maps", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));

        ServiceController<FloatIndicatorService> service = Robolectric.buildService(FloatIndicatorService.class)
                .create().startCommand(0, 1);
        // FloatMainActivity starts it again on each stop while the switch is on.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(87, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(1, windows.getViews().size());
        assertEquals("Used: 250 MB",
                ((TextView) windows.getViews().get(0).findViewById(R.id.float_indicator_text)).getText().toString());

        // Events are read up to the time of the check, without that very millisecond.
        usageStats.addEvent("com.example.other", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(windows.getViews().isEmpty());

        // Once the service stops, nothing polls any more.
        service.destroy();
        usageStats.addEvent("com.example.maps", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(windows.getViews().isEmpty());
    }
}
