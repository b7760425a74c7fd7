package obvovio.calltimer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

import obvovio.calltimer.activities.MainActivity;

/** The rating prompt over the main screen: when it comes, and what each answer stores and opens. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Setup is done but no rating state is stored, so the prompt appears on the first main
        // screen.
        prefs.edit().putBoolean("sp_cfg_cpt", true).commit();
    }

    @Test
    public void promptComesUntilTheAppIsRatedAndRatingOpensTheStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment prompt = prompt(main);

        prompt.getDialog().findViewById(R.id.button_positive).performClick();
        idle();

        // 2 is stored after rating; a main screen opened with 2 shows no prompt.
        assertEquals(2, prefs.getInt("sp_rt_stt", 0));
        // Allows 5 seconds between the click and this check.
        assertEquals(System.currentTimeMillis(), prefs.getLong("sp_rt_ltr_tsp", 0), 5000);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    @Test
    public void putOffPromptComesBackAfterThreeDays() {
        // 1 means the prompt was put off. Two days ago is too soon for it to come back.
        prefs.edit().putInt("sp_rt_stt", 1).putLong("sp_rt_ltr_tsp", daysAgo(2)).commit();
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));

        // Taken before the activity checks it, so at least three full days have passed by the time
        // of that check.
        prefs.edit().putLong("sp_rt_ltr_tsp", daysAgo(3)).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Without a mailto: handler, "send feedback" would have nothing to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);

        // "send feedback": put off again, and the mail opens
        prompt(main).getDialog().findViewById(R.id.button_neutral).performClick();
        idle();

        assertEquals(1, prefs.getInt("sp_rt_stt", 0));
        assertEquals(System.currentTimeMillis(), prefs.getLong("sp_rt_ltr_tsp", 0), 5000);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
        // Putting off resets the timestamp to now, so the prompt stays away again.
        assertNull(prompt(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    private static DialogFragment prompt(MainActivity main) {
        // The dialog is added through posted work, so idle runs first. A missing prompt comes back
        // as null.
        idle();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("RateAppDialog");
    }

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
