/*
 * Screen that switches a floating indicator service on or off and lets the user choose among the
 * launchable installed apps. The switch state and the chosen package set are kept in the
 * "sp_my_sh_pr_86" preferences. onCreate restores the switch and wires it to start or stop
 * FloatIndicatorService. A background task builds the app list and the shared selectedPackages
 * set, and onPostExecute attaches them to the RecyclerView. onResume checks the overlay and
 * usage-stats permissions and shows a dialog if either is missing; onPause dismisses it. onStop
 * saves the switch and the set, and starts the service again if the switch is on.
 */
package obvovio.calltimer.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.calltimer.full.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.adapters.AppEnableAdapter;
import obvovio.calltimer.DividerDecoration;
import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.models.AppInfo;
import obvovio.calltimer.services.FloatIndicatorService;

public class FloatMainActivity extends AppCompatActivity {

    /**
     * Written on the background thread by LoadInstalledAppsTask and read on the main thread in
     * saveSettings, hence volatile. It stays null until the task assigns it, and the same object
     * is handed to AppEnableAdapter.
     */
    private volatile HashSet<String> selectedPackages;
    private Switch floatSwitch;
    private RecyclerView appRecyclerView;
    private PackageManager packageManager;
    private AppEnableAdapter appAdapter;
    /**
     * Holds only the most recently shown dialog, so onPause can dismiss it.
     */
    private AlertDialog permissionDialog;

    private final String TAG = "FloatMainActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_float_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        floatSwitch = (Switch) findViewById(R.id.float_main_switch);
        appRecyclerView = (RecyclerView) findViewById(R.id.app_selection_recycler_view);
        packageManager = getPackageManager();
        LinearLayout progressView = (LinearLayout) findViewById(R.id.app_selection_progressbar);

        // The switch is set before its listener is attached, so restoring the saved state neither
        // starts the service nor writes the preference again.
        floatSwitch.setChecked(loadActiveState());

        // Each toggle starts or stops the service at once and saves the new state immediately, not
        // waiting for onStop.
        floatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    startFloatService();
                } else {
                    stopFloatService();
                }
                saveActiveState(isChecked);
            }
        });


        // The progress view is passed in so the task can hide it once the list is ready.
        new LoadInstalledAppsTask().execute(progressView);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from a settings screen re-checks both permissions and
        // shows the dialog again with updated check marks if one is still missing.
        checkPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the open dialog before the activity leaves the foreground, so that the next
        // onResume can show a fresh one.
        if (permissionDialog != null)
            permissionDialog.dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stores the switch state again, although the listener already saved it on every change.
        persistSwitchState();
        // If the stop comes before the load task has set selectedPackages, nothing is written
        // under "sp_fialist".
        saveSettings();

    }

    /**
     * Writes the selected package set and starts the service again when the switch is on; called
     * from onStop.
     */
    private void saveSettings() {
        SharedPreferences sp = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        // Reads the volatile field once into a local, so the null check and the copy both use the
        // same reference.
        HashSet<String> packages = selectedPackages;
        if (packages != null)
            sp.edit().putStringSet("sp_fialist", new HashSet<String>(packages)).apply();

        if (floatSwitch.isChecked())
            startService(new Intent(this, FloatIndicatorService.class));
    }

    private void persistSwitchState() {
        saveActiveState(floatSwitch.isChecked());
    }

    /**
     * Apps that have no launcher intent, such as most system components, are left out of both
     * lists.
     */
    private boolean isNotLaunchable(ApplicationInfo info) {
        return packageManager.getLaunchIntentForPackage(info.packageName) == null;
    }

    private void saveActiveState(boolean isActive) {
        SharedPreferences sp = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        sp.edit().putBoolean("sp_fnactive", isActive).apply();
    }

    private boolean loadActiveState() {
        SharedPreferences sp = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
        // Defaults to true, so on the first run the switch starts checked.
        return sp.getBoolean("sp_fnactive", true);
    }

    private void startFloatService() {
        startService(new Intent(this, FloatIndicatorService.class));
    }

    private void stopFloatService() {
        stopService(new Intent(this, FloatIndicatorService.class));
    }

    /**
     * Queries the PackageManager and loads labels and icons off the main thread; onPostExecute
     * then runs on the main thread to attach the results.
     */
    private class LoadInstalledAppsTask extends AsyncTask<LinearLayout, Void, Void> {

        private LinearLayout progressView;

        @Override
        protected Void doInBackground(LinearLayout... params) {
            // Kept in a field because onPostExecute receives no parameters.
            progressView = params[0];

            SharedPreferences sp = getSharedPreferences("sp_my_sh_pr_86", MODE_PRIVATE);
            //get installed app info
            List<ApplicationInfo> applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

            // A copy of the set returned by getStringSet is changed in place by the adapter and
            // then saved.
            selectedPackages = new HashSet<String>(sp.getStringSet("sp_fialist", new HashSet<String>()));
            ArrayList<AppInfo> appModels = new ArrayList<AppInfo>();
            AppInfo model;

            // When nothing has been saved, setSelected is never called, so every model keeps
            // AppInfo's default selection. Otherwise, with a saved set {"a.b"}, the app "a.b" is
            // marked selected and all the others are not.
            final boolean noneSelected = selectedPackages.isEmpty();

            //prepare the list
            for (ApplicationInfo app : applications) {
                if (!isNotLaunchable(app)) {
                    model = new AppInfo();
                    model.setAppName(app.loadLabel(packageManager).toString());
                    model.setPackageName(app.packageName);
                    model.setIcon(app.loadIcon(packageManager));
                    if (!noneSelected) {
                        model.setSelected(selectedPackages.contains(model.getPackageName())? true : false);
                    }
                    appModels.add(model);
                }
            }

            // Sorts by AppInfo's own compareTo order.
            Collections.sort(appModels);

            // The adapter is built here but attached only in onPostExecute, because views must be
            // touched on the main thread.
            appAdapter = new AppEnableAdapter(FloatMainActivity.this,
                    appModels, selectedPackages);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressView.setVisibility(View.GONE);
            appRecyclerView.setAdapter(appAdapter);
            appRecyclerView.setLayoutManager(new LinearLayoutManager(FloatMainActivity.this));
            appRecyclerView.addItemDecoration(new DividerDecoration(FloatMainActivity.this,
                    R.drawable.divider_left_margin));
        }
    }

    private void checkPermissions() {
        boolean overlay = PermissionChecks.hasOverlayPermission(this);
        boolean usage = PermissionChecks.hasUsageStatsPermission(this);

        // The dialog appears if either permission is missing, and its two icons show which ones
        // are granted.
        if (!overlay || !usage) {
            showPermissionDialog(overlay, usage);
        }
    }

    private void showPermissionDialog(final boolean isOverlaySet, final boolean isUsageSet) {

        final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_permissions_view, null);

        ImageView overlayImage = (ImageView) dialogLayout.findViewById(R.id.dialog_permission_overlay_image);
        ImageView usageImage = (ImageView) dialogLayout.findViewById(R.id.dialog_permission_usagestats_image);

        //set image
        if (isOverlaySet) {
            overlayImage.setImageResource(R.drawable.ic_check);
        } else {
            overlayImage.setImageResource(R.drawable.ic_close);
        }

        if (isUsageSet) {
            usageImage.setImageResource(R.drawable.ic_check);
        } else {
            usageImage.setImageResource(R.drawable.ic_close);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);

        builder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Usage access is requested first, and the overlay screen is opened only once usage access
        // is granted. For example, with both missing the first press opens usage access; after
        // returning, onResume shows the dialog again and the next press opens the overlay screen.
        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!isUsageSet) {
                    // First tries the usage-access screen as an explicit Settings component; if no
                    // such activity exists, it falls back to the generic
                    // ACTION_USAGE_ACCESS_SETTINGS action.
                    ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity");
                    Intent intent = new Intent();
                    intent.setComponent(cn);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivityForResult(intent, 0);
                    } catch (ActivityNotFoundException e) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS), 0);
                    }
                } else {
                    Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    startActivity(overlayIntent);
                }
            }
        });

        // show() returns the dialog, which is kept for onPause.
        permissionDialog = builder.show();
    }

}
