package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvovio.calltimer.services.UsageNotificationService;

/** The app's start: the manifest's launcher routes by the saved plan; the main screen's pages. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherWithoutSavedPlanOpensTheSetupWizard() {
        // No "sp_cfg_cpt" flag is stored here, so the launcher routes to the wizard.
        Intent next = launch();

        assertEquals(InitConfigActivity.class.getName(), next.getComponent().getClassName());
        Activity wizard = Robolectric.buildActivity(InitConfigActivity.class, next).setup().get();
        // its first page is the plan form
        assertNotNull(wizard.findViewById(R.id.data_qty));
        // both foreground services post to this channel
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("ch_id_pe"));
    }

    @Test
    public void launcherWithSavedPlanOpensTheMainScreen() {
        // commit() writes synchronously, so the flag is in place before the launcher reads it.
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putBoolean("sp_cfg_cpt", true).commit();

        Intent next = launch();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Usage", tabs.getTabAt(0).getText());
        assertNotNull(main.findViewById(R.id.main_recycler));
        // the usage notification is on by default, the floating indicator off
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf((Application) app).getNextStartedService());
    }

    @Test
    public void mainScreenOpensOnThePageItIsGiven() {
        // "main_cust_pos" selects the pager page; page 1 holds the tools list.
        Intent intent = new Intent(app, MainActivity.class).putExtra("main_cust_pos", 1);

        Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertNotNull(main.findViewById(R.id.recycler_tools));
    }

    /** Starts the manifest's LAUNCHER activity and returns the intent it opened before finishing. */
    private Intent launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Only the first match is checked, and it must be the splash activity.
        String launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), launcher);

        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent.setClassName(app, launcher)).setup().get();

        // The splash only routes: it finishes after starting the next screen.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }
}
