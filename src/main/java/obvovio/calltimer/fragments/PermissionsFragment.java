/*
 * Walks the user through granting the phone, location and contacts runtime permissions and usage
 * access, then hands control back to the host activity. The single button does one of three things
 * chosen by state. refreshStatus recomputes state from the live permission checks each time the
 * view is built and each time the fragment resumes. After a denied request, showSettings is set,
 * so the next tap opens the app's system settings page instead of the dialog. Usage access is
 * granted through its own settings screen. Once nothing is left to grant, the button calls the
 * activity's DoneListener.onDone.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.calltimer.full.R;

import java.util.ArrayList;
import java.util.List;

import obvovio.calltimer.PermissionChecks;
import obvovio.calltimer.e.DoneListener;

public class PermissionsFragment extends Fragment {
    /**
     * Checked in onRequestPermissionsResult so that results of any other request are ignored.
     */
    private final int requestCode = 86;
    private DoneListener listener;
    private Context context;
    private ImageView phoneStatus, locationStatus, contactsStatus, usageStatus;

    /**
     * 0 means runtime permissions are still needed, 1 means only usage access is missing, and 2
     * means the user can finish. refreshStatus sets it before any tap can happen.
     */
    private int state = 0;
    /**
     * Set only by the plain request branch. A later denial is turned into showSettings only after
     * this is true.
     */
    private boolean requestShown;
    private boolean showSettings;

    public static PermissionsFragment newInstance() {
        Bundle args = new Bundle();
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement DoneListener, otherwise this cast throws when the
        // fragment is created.
        listener = (DoneListener) getActivity();
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads every grant when the user returns from the system dialog or a settings screen,
        // so the icons and the button action match what was just granted.
        refreshStatus();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);
        Button button;
        button = (Button)view.findViewById(R.id.button_next);
        phoneStatus = (ImageView)view.findViewById(R.id.phone_permission_status);
        locationStatus = (ImageView)view.findViewById(R.id.location_permission_status);
        contactsStatus = (ImageView)view.findViewById(R.id.contacts_permission_status);
        usageStatus = (ImageView)view.findViewById(R.id.usage_permission_status);
        refreshStatus();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is chosen from the state computed by the latest refreshStatus, not
                // from a fresh check at tap time.
                if (state == 0) {
                    requestPermissions();
                } else if (state == 1) {
                    openUsageAccessSettings();
                } else {
                    listener.onDone();
                }
            }
        });

        return view;
    }

    /**
     * Sets each row's icon from the current grant and recomputes state. A missing usage access
     * alone gives at most state 1. Missing runtime permissions force state 0, except when the only
     * one missing is fine location and no rationale is due; state then stays at 1 or 2, so the
     * user can go on without it. For example, with phone and contacts granted, location refused
     * with no rationale, and usage access granted, the result is state 2.
     */
    private void refreshStatus() {
        List<String> needed = new ArrayList<>();

        if (PermissionChecks.hasPhonePermission(context)) {
            phoneStatus.setImageResource(R.drawable.ic_check);
        } else {
            phoneStatus.setImageResource(R.drawable.ic_close);
            needed.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (PermissionChecks.hasLocationPermission(context)) {
            locationStatus.setImageResource(R.drawable.ic_check);
        } else {
            locationStatus.setImageResource(R.drawable.ic_close);
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (PermissionChecks.hasContactsPermission(context)) {
            contactsStatus.setImageResource(R.drawable.ic_check);
        } else {
            contactsStatus.setImageResource(R.drawable.ic_close);
            needed.add(Manifest.permission.READ_CONTACTS);
        }
        if (PermissionChecks.hasUsageAccess(context)) {
            usageStatus.setImageResource(R.drawable.ic_check);
        } else {
            usageStatus.setImageResource(R.drawable.ic_close);
        }
        state = 2;
        if (!PermissionChecks.hasUsageAccess(context)) {
            state = 1;
        }
        if (needed.size() > 0) {
            if (needed.size() == 1 && needed.get(0).equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    return;
                }
            }
            state = 0;
        }
    }

    /**
     * While any rationale is due, the system dialog can still appear, so it is requested again.
     * Once a denial has set showSettings, the app details screen opens, where permissions can be
     * switched on by hand. Otherwise the dialog is shown and requestShown is recorded.
     */
    private void requestPermissions() {
        if (shouldShowAnyRationale()) {
            // a rationale is pending, so the system dialog can still be shown
            requestPermissions(requiredPermissions(), requestCode);
        } else if(showSettings) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);

        } else if (!showSettings) {
            requestPermissions(requiredPermissions(), requestCode);
            requestShown = true;
        }
    }
    private void openUsageAccessSettings() {
        Intent intent = new Intent();
        // Tries the usage access settings activity by its explicit component first. If that
        // component does not exist on the device, it falls back to the generic usage access
        // action. The result is not read here; onResume picks up the new grant.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            // A full grant just refreshes, so the button moves on. Any denial after requestShown
            // switches the next tap to the settings screen.
            if (allGranted(grantResults)) {
                refreshStatus();
            } else if (requestShown) {//if dialog has only been shown once then subsequent showing will be with intent
                showSettings = true;
                refreshStatus();
            }
        }
    }
    private String[] requiredPermissions() {
        // Android P and later also ask for ANSWER_PHONE_CALLS. The whole list is passed to the
        // dialog each time, and the system reports already granted entries without asking again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE};
        } else {
            return new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ANSWER_PHONE_CALLS,
                    Manifest.permission.CALL_PHONE};
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array, as from a cancelled request, counts as not granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    private boolean shouldShowAnyRationale() {
        // Covers the same permissions that requiredPermissions asks for, so a due rationale for
        // any one of them lets the system dialog be shown again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        } else {
            return shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)
                    || shouldShowRequestPermissionRationale(Manifest.permission.ANSWER_PHONE_CALLS)
                    || shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
        }
    }
}
