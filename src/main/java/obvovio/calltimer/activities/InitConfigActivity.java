/*
 * Runs the first-time setup as pages in a CustomViewPager: a plan setup page, followed by a
 * permissions page when any of the phone-state, outgoing-call or overlay checks fails. Each page
 * reports completion through onDone, which moves one page forward or, from the last page, opens
 * MainActivity, while back moves one page backward. In builds where BuildFlavor.isPro() is false,
 * a MoPub interstitial is loaded once the SDK finishes starting. It may be shown before leaving,
 * and MainActivity then opens after the ad closes.
 */
package obvovio.calltimer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.calltimer.full.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.ArrayList;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.CustomViewPager;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.fragments.PermissionsFragment;
import obvovio.calltimer.fragments.PlanConfigFragment;
import obvovio.calltimer.e.DoneListener;

public class InitConfigActivity extends AppCompatActivity implements DoneListener {
    private CustomViewPager viewPager;
    private FragmentsAdapter pagerAdapter;
    private MoPubInterstitial interstitial;
    /**
     * Set once the ad has appeared, so a later onDone goes straight to the main screen instead of
     * showing the ad again.
     */
    boolean adShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ad objects are created only in this branch. In pro builds interstitial stays null,
        // and every later ad call is guarded by the same flag check.
        if (!BuildFlavor.isPro()) {
            interstitial = new MoPubInterstitial(this, "YOUR_MOPUB_AD_UNIT_ID");
            interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
                @Override
                public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                    Log.d("InitConfigActivity", "onInterstitialLoaded: ");
                }

                @Override
                public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                    Log.d("InitConfigActivity", "onInterstitialFailed: code: " + errorCode);
                }

                @Override
                public void onInterstitialShown(MoPubInterstitial interstitial) {
                    adShown = true;
                }

                @Override
                public void onInterstitialClicked(MoPubInterstitial interstitial) {

                }

                @Override
                public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                    // Opening the main screen waits for the ad to close, so when onDone shows the
                    // ad it does not navigate itself.
                    openMainActivity();
                }
            });
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID").build();
            MoPub.initializeSdk(InitConfigActivity.this, sdkConfiguration, new SdkInitializationListener() {
                @Override
                public void onInitializationFinished() {
                    Log.d("InitConfigActivity", "MOPUB INITIALIZED");
                    // Loading starts only after SDK initialization has finished.
                    interstitial.load();
                }
            });
        }
        setContentView(R.layout.activity_config);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new FragmentsAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(PlanConfigFragment.newInstance(true));
        // The permissions page is added only when at least one check fails, so the pager holds one
        // or two pages.
        if (!PermissionChecks.hasPhoneStatePermission(this) || !PermissionChecks.hasOutgoingCallsPermission(this)
                || !PermissionChecks.hasOverlayPermission(this)) {
            pagerAdapter.addFragment(PermissionsFragment.newInstance());
        }
        viewPager.setAdapter(pagerAdapter);

    }


    @Override
    public void onBackPressed() {
        // Steps back one page; only on the first page does back leave the activity.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem != 0) {
            viewPager.setCurrentItem(currentItem - 1);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDone() {
        int currentItem = viewPager.getCurrentItem();
        // E.g. with two pages, done on page 0 moves to page 1, and done on page 1 leaves setup.
        if (currentItem < pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(currentItem + 1);
        } else {
            if (!BuildFlavor.isPro()) {
                // Show the interstitial once before leaving the setup screens
                if (adShown) {
                    openMainActivity();
                } else if (interstitial != null && interstitial.isReady()) {
                    interstitial.show();
                } else {
                    openMainActivity();
                }
            } else {
                openMainActivity();
            }
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(InitConfigActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, so back from there cannot
        // return to setup.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (!BuildFlavor.isPro()) {
            // Only non-pro builds reach this line, and those builds created the interstitial in
            // onCreate, so it is non-null here.
            interstitial.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!BuildFlavor.isPro()) {
            // MoPub is told of pause, stop and resume only in non-pro builds, the same builds that
            // initialized it.
            MoPub.onPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!BuildFlavor.isPro()) {
            MoPub.onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!BuildFlavor.isPro()) {
            MoPub.onResume(this);
        }
    }


    /**
     * Serves a fixed list of pre-built fragments in the order they were added, with each pager
     * position mapping directly to a list index.
     */
    public class FragmentsAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> fragments;

        public FragmentsAdapter(FragmentManager fm) {
            super(fm);
            fragments = new ArrayList<>();
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles.
            return null;
        }
    }
}
