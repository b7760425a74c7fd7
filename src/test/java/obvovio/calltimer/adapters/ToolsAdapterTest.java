package obvovio.calltimer.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.activities.FloatMainActivity;
import obvovio.calltimer.activities.FreeNumbersActivity;
import obvovio.calltimer.activities.LearnMoreActivity;
import obvovio.calltimer.activities.MainActivity;
import obvovio.calltimer.activities.ToolCoverageActivity;
import obvovio.calltimer.services.UsageNotificationService;

/** The Tools page: each row opens its tool, the switch rows keep their setting. */
@RunWith(RobolectricTestRunner.class)
public class ToolsAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
    private Activity main;
    private RecyclerView tools;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Setup is done and the app is rated, so no prompt covers the Tools page.
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_rt_stt", 2).commit();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("main_cust_pos", 1)).setup().get();
        tools = main.findViewById(R.id.recycler_tools);
    }

    @Test
    public void toolRowsOpenTheirScreens() {
        assertEquals("Floating indicator", ((TextView) row(0).findViewById(R.id.tool_title)).getText());
        assertEquals(FloatMainActivity.class.getName(), clickAndGetStarted(0));
        // Row 1 leads to a different screen depending on the flavour.
        assertEquals(BuildFlavor.isFreeFull() ? FreeNumbersActivity.class.getName()
                : LearnMoreActivity.class.getName(), clickAndGetStarted(1));
        assertEquals(ToolCoverageActivity.class.getName(), clickAndGetStarted(3));
    }

    @Test
    public void switchRowsAreOnByDefaultAndStoreTheirState() {
        // Nothing stored yet, so the checked state is the default.
        View notification = row(5);
        assertTrue(((Switch) notification.findViewById(R.id.tool_switch)).isChecked());

        // the usage notification service stops and starts with its switch; switched off, its
        // refresh a minute on does not start it again
        Robolectric.buildService(UsageNotificationService.class).create().startCommand(0, 1);
        // Forgets the services started so far, so the next check sees only the start caused by
        // switching back on.
        shadowOf(app).clearStartedServices();
        notification.performClick();
        // Defaults to true here, so only an explicitly stored false passes.
        assertFalse(prefs.getBoolean("sp_tool_not_act", true));
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        notification.performClick();
        // Defaults to false here, so only an explicitly stored true passes.
        assertTrue(prefs.getBoolean("sp_tool_not_act", false));
        assertEquals(UsageNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        row(6).performClick();
        // One click turns this default-on setting off.
        assertFalse(prefs.getBoolean("sp_us_not", true));
        // In freeFull the click stores false; in other flavours the value stays true.
        row(4).performClick();
        // the post-call dialog belongs to the call features of freeFull
        assertEquals(!BuildFlavor.isFreeFull(), prefs.getBoolean("sp_hang_up_dialog", true));
    }

    private String clickAndGetStarted(int position) {
        row(position).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private View row(int position) {
        // Rows further down are not laid out until the list scrolls there, and idle lets that
        // layout pass run.
        tools.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return tools.findViewHolderForAdapterPosition(position).itemView;
    }
}
