package obvovio.calltimer;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission and special access checks used by the screens and services.
 */
public class PermissionChecks {

    public static boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Same check as hasPhoneStatePermission; it does not look at CALL_PHONE.
     */
    public static boolean hasPhonePermission(Context context) {
        return hasPhoneStatePermission(context);
    }

    /**
     * Placing calls, the permission the permissions page requests for them.
     */
    public static boolean hasOutgoingCallsPermission(Context context) {
        return isGranted(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean hasOverlayPermission(Context context) {
        // Settings.canDrawOverlays exists from API 23 on.
        return Settings.canDrawOverlays(context);
    }

    public static boolean canDrawOverlays(Context context) {
        return hasOverlayPermission(context);
    }

    /**
     * Usage access is granted by the user in the system settings, and is kept as an app op.
     */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing. MODE_DEFAULT, where the user never
        // chose, counts as not granted.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        return hasUsageAccess(context);
    }

    public static boolean hasCallLogPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CALL_LOG);
    }

    public static boolean hasSmsPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_SMS);
    }

    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean hasContactsPermission(Context context) {
        return isGranted(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * What the mobile data statistics need: the phone state and usage access.
     */
    public static boolean hasRequiredPermissions(Context context) {
        // False when either one is missing.
        return hasPhoneStatePermission(context) && hasUsageAccess(context);
    }

    private static boolean isGranted(Context context, String permission) {
        // ContextCompat also answers on versions before runtime permissions, where a permission
        // declared in the manifest counts as granted.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
