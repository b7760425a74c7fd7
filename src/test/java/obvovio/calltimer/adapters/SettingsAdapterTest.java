package obvovio.calltimer.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import obvovio.calltimer.DeviceInfo;
import obvovio.calltimer.activities.AboutActivity;
import obvovio.calltimer.activities.MainActivity;
import obvovio.calltimer.activities.PrivacyActivity;

/** The Settings page's entries: share, privacy, feedback mail, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity main;
    private RecyclerView settings;

    @Before
    public void setUp() {
        // AsyncTasks run at once on the calling thread, so background loading finishes inside
        // setup.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Setup is marked done and the app as rated, so the main screen shows its pages with no
        // rating prompt over them.
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit()
                .putBoolean("sp_cfg_cpt", true).putInt("sp_rt_stt", 2).commit();
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("main_cust_pos", 2)).setup().get();
        settings = main.findViewById(R.id.recyclerview);
    }

    @Test
    public void shareSendsTheMessage() {
        // The rows are addressed by position: 3 share, 4 privacy, 5 feedback, 6 about. Reordering
        // the entries breaks these tests.
        Intent share = click(3);

        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void privacyAndAboutOpenTheirScreens() {
        Intent privacy = click(4);
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        Activity privacyScreen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.privacy_text), text(privacyScreen, R.id.info_text));

        Intent about = click(6);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity aboutScreen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("Call Timer\nVersion 1.0", text(aboutScreen, R.id.info_text));
    }

    @Test
    public void feedbackMailCarriesTheDeviceDetailsWhenAMailAppIsThere() {
        // No app answers mailto: yet, so the click starts nothing.
        assertNull(click(5));

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers a handler for exactly this mailto: SENDTO intent, so the feedback entry can
        // now resolve one.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        Intent mail = click(5);

        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the device details first and the comment prompt last.
        assertTrue(body.startsWith(new DeviceInfo(app).getDeviceDetails()));
        assertTrue(body.endsWith(app.getString(R.string.write_your_comment)));
    }

    private Intent click(int position) {
        // The position must already be laid out; otherwise there is no view holder and this throws
        // a NullPointerException.
        settings.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the recorded intent; returns null when nothing was started.
        return shadowOf(main).getNextStartedActivity();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
