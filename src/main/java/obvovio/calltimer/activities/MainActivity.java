package obvovio.calltimer.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.calltimer.full.R;

import java.util.concurrent.TimeUnit;

import obvovio.calltimer.dialogs.RateAppDialogFragment;
import obvovio.calltimer.fragments.SettingsFragment;
import obvovio.calltimer.fragments.ToolsFragment;
import obvovio.calltimer.fragments.UsageFragment;
import obvovio.calltimer.receivers.BootReceiver;

/**
 * Main screen: the Usage, Tools and Settings pages. The int extra "main_cust_pos" picks the page
 * it opens on (0 when absent).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Time after an answer to the rating prompt before it is shown again.
     */
    private static final long RATE_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // Positions are 0 Usage, 1 Tools and 2 Settings, in the adapter's order.
        viewPager.setCurrentItem(getIntent().getIntExtra("main_cust_pos", 0));

        // Only on a fresh start, so a rotation neither restarts the services nor shows the rating
        // prompt again.
        if (savedInstanceState == null) {
            // the main screen opens only once a plan is saved; a recreated one finds the services running
            BootReceiver.startServicesThatAreOn(this);
            if (shouldAskForRating()) {
                new RateAppDialogFragment().show(getSupportFragmentManager(), "RateAppDialog");
            }
        }
    }

    /**
     * RateAppDialogFragment stores "sp_rt_stt" (1 put off or feedback sent, 2 rated) and the time
     * of the answer, "sp_rt_ltr_tsp": the prompt comes until the app is rated, at most once in the
     * interval.
     */
    private boolean shouldAskForRating() {
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        // Without an answer the time is 0, so the prompt comes on every fresh start. After an
        // answer at time T it waits until T plus 3 days, unless the state is 2.
        return prefs.getInt("sp_rt_stt", 0) != 2
                && System.currentTimeMillis() - prefs.getLong("sp_rt_ltr_tsp", 0) >= RATE_INTERVAL_MILLIS;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The plan was saved from Settings (ConfigPlanActivity): the pages are built again on it.
        if (requestCode == 86 && resultCode == RESULT_OK) {
            // The request code must match the one used to start ConfigPlanActivity. recreate
            // rebuilds every page on the saved plan.
            recreate();
        }
    }

    /**
     * FragmentPagerAdapter calls getItem only for a page the fragment manager does not already
     * hold.
     */
    private class PagesAdapter extends FragmentPagerAdapter {
        /**
         * The order must follow the switch in getItem. The count comes from this array, so an
         * extra title without a case would show another Settings page.
         */
        private final int[] titles = {R.string.tab_usage, R.string.tab_tools, R.string.tab_settings};

        PagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return UsageFragment.newInstance();
                case 1:
                    return ToolsFragment.newInstance();
                default:
                    return SettingsFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
