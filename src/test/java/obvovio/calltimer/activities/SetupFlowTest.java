package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import obvovio.calltimer.fragments.PermissionsFragment;

/** First run: the plan page, the permissions page while something is missing, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

    @Test
    public void planPageThenPermissionsPageThenMainScreen() {
        // Usage access starts out denied, so the wizard keeps its permissions page.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        ActivityController<InitConfigActivity> controller = Robolectric.buildActivity(InitConfigActivity.class).setup();
        InitConfigActivity wizard = controller.get();
        ViewPager pager = wizard.findViewById(R.id.view_pager);

        ((EditText) wizard.findViewById(R.id.data_qty)).setText("5");
        wizard.findViewById(R.id.button_next).performClick();

        // the plan is saved and the wizard moves on to the permissions page
        assertTrue(prefs.getBoolean("sp_cfg_cpt", false));
        // The typed "5" is stored as a float.
        assertEquals(5f, prefs.getFloat("sp_pl_da_am", 0), 0);
        assertEquals(1, pager.getCurrentItem());
        // The same button id sits on both pages, so this lookup goes through the fragment's own
        // view.
        View permissionsPage = permissionsFragment(wizard).getView();

        // 1st tap: the runtime permissions are asked for; the user grants them
        permissionsPage.findViewById(R.id.button_next).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(wizard).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED for every
        // entry.
        int[] granted = new int[request.requestedPermissions.length];
        // The result callback is called by hand, because the permission dialog is never shown
        // here.
        wizard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        // 2nd tap: usage access is granted in the system settings, and the page sees it on return
        permissionsPage.findViewById(R.id.button_next).performClick();
        assertEquals("com.android.settings.Settings$UsageAccessSettingsActivity",
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming stands in for returning from the settings screen, so the page
        // checks usage access again.
        controller.pause().resume();

        // 3rd tap: done
        permissionsPage.findViewById(R.id.button_next).performClick();
        // Runs the posted navigation before the next activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void withEverythingGrantedThePlanPageLeadsToTheMainScreen() {
        // The runtime permissions and the overlay permission are granted, and the usage access
        // mode is not set by this test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        ShadowSettings.setCanDrawOverlays(true);
        InitConfigActivity wizard = Robolectric.buildActivity(InitConfigActivity.class).setup().get();

        ((EditText) wizard.findViewById(R.id.data_qty)).setText("5");
        wizard.findViewById(R.id.button_next).performClick();

        // With nothing missing, the pager gets only the plan page and the wizard goes straight to
        // the main screen.
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals(MainActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    private void setUsageAccess(int mode) {
        // The usage access mode is set for this app's own uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    private static PermissionsFragment permissionsFragment(InitConfigActivity wizard) {
        // The page is found by type, so it does not depend on its position in the fragment
        // manager.
        for (Fragment fragment : wizard.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PermissionsFragment) return (PermissionsFragment) fragment;
        }
        throw new AssertionError("no permissions page");
    }
}
