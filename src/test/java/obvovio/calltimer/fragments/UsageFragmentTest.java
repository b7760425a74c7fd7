package obvovio.calltimer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calltimer.full.R;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import obvovio.calltimer.activities.MainActivity;
import obvovio.calltimer.models.FreeAppsModel;

/** The usage page: mobile data of the cycle per app, free-app groups and the plan summary. */
@RunWith(RobolectricTestRunner.class)
public class UsageFragmentTest {

    /**
     * Decimal megabytes: the maps row's 3 + 1 MB is the "4MB" its free group shows.
     */
    private static final long MB = 1000 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // AsyncTasks run at once on the calling thread, so the page's data is loaded before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a 10 MB monthly plan, in which the maps app is free up to 2 MB
        FreeAppsModel maps = new FreeAppsModel(2 * MB, new ArrayList<>(Collections.singletonList("com.example.maps")), false);
        prefs.edit().putBoolean("sp_cfg_cpt", true).putInt("sp_rt_stt", 2).putInt("sp_pl_ty", 0)
                .putLong("sp_pl_raw_da", 10 * MB).putString("sp_free_apps", new Gson().toJson(new FreeAppsModel[]{maps}))
                .commit();
        // The uids must resolve to package names, or the maps uid would not match its free-app
        // entry.
        shadowOf(app.getPackageManager()).setNameForUid(10050, "com.example.maps");
        shadowOf(app.getPackageManager()).setNameForUid(10060, "com.example.news");
        // Each row is uid, bytes received, bytes sent, as the news row's 1 MB down and 500 KB up
        // show. Uid -5 is Android's tethering uid. Total: 4 + 1.5 + 2 = 7.5 MB.
        MobileDataStats.install(new long[]{10050, 3 * MB, MB}, new long[]{10060, MB, MB / 2}, new long[]{-5, MB, MB});
    }

    @Test
    public void appsAreListedByTrafficAndFreeAppsCountOnlyAboveTheirLimit() {
        // as from Android 10, the subscriber id may not be read
        shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);

        RecyclerView list = usagePage();

        // A missing subscriber id shows no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Summary, free group, tethering, news. The maps app is counted only inside its group.
        assertEquals(4, list.getAdapter().getItemCount());
        // 7.5 MB used, of which the maps app's 4 MB count only above its 2 MB: 5.5 MB of 10 MB
        View summary = row(list, 0);
        assertEquals("55%", text(summary, R.id.center));
        assertTrue(text(summary, R.id.bill_date).endsWith("left"));
        View group = row(list, 1);
        assertEquals("2MB", text(group, R.id.textview_limit));
        assertEquals("4MB", text(group, R.id.textview_usage));
        // Tethering (2 MB) comes before news (1.5 MB): rows are ordered by traffic.
        assertEquals("Tethering & portable hotspot", text(row(list, 2), R.id.item_app_name));
        View news = row(list, 3);
        assertEquals("com.example.news", text(news, R.id.item_app_name));
        assertEquals("1.5 MB", text(news, R.id.item_data_usage));
        assertEquals("500KB", text(news, R.id.item_data_usage_up));
        assertEquals("1MB", text(news, R.id.item_data_usage_dn));
    }

    @Test
    public void withoutUsageAccessOnlyAnEmptySummaryIsShown() {
        // MODE_IGNORED denies usage access even though plan and stats are set.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);

        RecyclerView list = usagePage();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0%", text(row(list, 0), R.id.center));
    }

    private RecyclerView usagePage() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main.findViewById(R.id.main_recycler);
    }

    private static View row(RecyclerView list, int position) {
        // The holder of an off-screen row is null, so the row is scrolled into view and laid out
        // first.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
