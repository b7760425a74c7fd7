package obvovio.calltimer.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import obvovio.calltimer.services.FloatIndicatorService;
import obvovio.calltimer.services.UsageNotificationService;

/**
 * Boot restore: the services that were on come back after the device starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private String bootAndNextService(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the service off the queue, so the next call sees the one after it.
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootStartsTheServicesThatAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);

        // Unset, the usage notification counts as on and the floating indicator as off.
        assertEquals(UsageNotificationService.class.getName(), bootAndNextService(app));
        // Only one service was started.
        assertNull(shadowApp.getNextStartedService());

        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putBoolean("sp_fnactive", true).putBoolean("sp_tool_not_act", false).commit();
        assertEquals(FloatIndicatorService.class.getName(), bootAndNextService(app));
        assertNull(shadowApp.getNextStartedService());
    }
}
