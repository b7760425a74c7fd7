/*
 * Answers permission queries for the SDK. refreshPermissions samples runtime grants and manifest
 * declarations into boolean fields, and the has* getters return those fields without rechecking,
 * so a refresh must happen first, either directly or through hasRequiredPermissions. The required
 * list depends on feature flags and API level and is built once, while the optional list is
 * rebuilt on each call. On API 23, a stored or traffic-probed decision controls whether network
 * usage history is checked. The results feed a braced detail string and manifest logs that are
 * written only in debuggable builds.
 */
package com.tm.config2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.tm.common.Logger;
import com.tm.common.NetPerformSdk.SdkLog;
import com.tm.config.TMCoreMediator;
import com.tm.config.TrafficCounter;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.usage.packages.PackageInfos.ApplicationSummary;
import com.tm.usage.packages.PackageInfos.PackageSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionChecker implements PermissionQuery
{
    protected final String tag = "NetPerform";

    private final Context context;

    /**
     * These snapshots are written by refreshPermissions and start false, so the getters report
     * nothing granted before the first refresh.
     */
    private boolean callLogGranted = false;
    private boolean phoneStateGranted = false;
    private boolean wakeLockGranted = false;
    private boolean logsGranted = false;
    private boolean packageUsageStatsGranted = false;
    private boolean networkUsageHistoryGranted = false;
    /**
     * Written by checkUsageStatsAppOp, and only read combined with a declaration flag in
     * hasUsageStatsAccess and hasNetworkUsageAccess.
     */
    private boolean usageStatsAllowed = false;
    private boolean smsGranted = false;
    /**
     * Built lazily by getRequiredPermissions and kept for this object's lifetime, so later
     * feature-flag changes do not alter it.
     */
    private List<String> requiredPermissions = null;
    /**
     * Holds the last result of hasRequiredPermissions and is null until the first call. It is
     * reused only below API 23, where grants are fixed at install time.
     */
    private Boolean requiredCache = null;

    public PermissionChecker(Context context)
    {
        this.context = context;
    }

    @Override
    public boolean hasCallLog()
    {
        return callLogGranted;
    }

    @Override
    public boolean hasPhoneState()
    {
        return phoneStateGranted;
    }

    public boolean hasWakeLock()
    {
        return wakeLockGranted;
    }


    @Override
    public boolean hasLogs()
    {
        return logsGranted;
    }

    @Override
    public boolean hasSms()
    {
        return smsGranted;
    }

    /**
     * Returns whether PACKAGE_USAGE_STATS is declared and access to usage statistics is allowed.
     */
    @Override
    public boolean hasUsageStatsAccess()
    {
        return packageUsageStatsGranted && usageStatsAllowed;
    }

    @Override
    public boolean hasPackageUsageStats()
    {
        return packageUsageStatsGranted;
    }

    @Override
    public boolean hasNetworkUsageAccess()
    {
        return networkUsageHistoryGranted && usageStatsAllowed;
    }

    @Override
    public boolean hasNetworkUsageHistory()
    {
        return networkUsageHistoryGranted;
    }

    /**
     * Whether location may also be read in the background (ACCESS_BACKGROUND_LOCATION, from API 29 on).
     */
    public boolean hasBackgroundPermissions()
    {
        // Below API 29 the background permission does not exist, so the answer is true.
        return Build.VERSION.SDK_INT < 29 || ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean hasRequiredPermissions()
    {
        try
        {
            // From API 23, every call refreshes all snapshot fields and rechecks the grants,
            // because users can revoke them at runtime; below 23 the first result is reused. Any
            // exception is reported and yields false, and that false is cached as well.
            if (Build.VERSION.SDK_INT < 23 && requiredCache != null)
            {
                return requiredCache;
            }

            refreshPermissions();
            requiredCache = noPermissionsMissing();
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
            requiredCache = false;
        }

        return requiredCache;
    }

    private boolean noPermissionsMissing()
    {
        List<String> missing = getMissingPermissions();
        // The answer is true exactly when no required permission was added to the missing list.
        return missing.size() <= 0;
    }

    @Override
    public List<String> getMissingPermissions()
    {
        // Checks the runtime grant of each required permission and logs a warning for each missing
        // one. If an exception occurs midway, it is reported and the list gathered so far is
        // returned.
        List<String> missingPermissions = new ArrayList<>();

        try
        {
            List<String> permissions = getRequiredPermissions();

            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    Logger.logWarn(tag, "Permission check failed, missing " + permission + ".");
                    missingPermissions.add(permission);
                }
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }

        return missingPermissions;
    }

    /**
     * Rewrites every snapshot field from the current grants and manifest, and is called on each
     * uncached hasRequiredPermissions call.
     */
    public void refreshPermissions()
    {
        int result;
        callLogGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        phoneStateGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        wakeLockGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
        smsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;

        // READ_LOGS is considered only up to API 16; above that the flag is always false.
        if (Build.VERSION.SDK_INT <= 16)
        {
            try {
                //noinspection deprecation
                result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_LOGS);
                logsGranted = result == PackageManager.PERMISSION_GRANTED;
            }
            catch (Exception e)
            {
                logsGranted = false;
            }
        }
        else
        {
            logsGranted = false;
        }

        // From API 23, PACKAGE_USAGE_STATS counts as present when it is declared in the manifest,
        // and only then is the app op queried. checkUsageStatsAppOp stores its own result in
        // usageStatsAllowed.
        if (Build.VERSION.SDK_INT >= 23)
        {
            try
            {
                packageUsageStatsGranted = declaresPermission(Manifest.permission.PACKAGE_USAGE_STATS);

                if (packageUsageStatsGranted)
                {
                    usageStatsAllowed = checkUsageStatsAppOp();
                }
            }
            catch (Exception e)
            {
                packageUsageStatsGranted = false;
            }
        }
        else
        {
            packageUsageStatsGranted = false;
            usageStatsAllowed = false;
        }

        // Network history is checked from API 24 on, or on API 23 when isUsageAccessRequired says
        // so. That call may write the stored decision as a side effect.
        if (Build.VERSION.SDK_INT >= 24 || isUsageAccessRequired(true))
        {
            try
            {
                networkUsageHistoryGranted = declaresPermission("android.permission.READ_NETWORK_USAGE_HISTORY");
            }
            catch (Exception e)
            {
                networkUsageHistoryGranted = false;
            }
        }
        else
        {
            networkUsageHistoryGranted = false;
        }
    }

    /**
     * The location, Internet, network state, Wi-Fi state and boot permissions are always required.
     * READ_PHONE_STATE and READ_CALL_LOG join only when the flags ask for them, and call log also
     * needs API 28 or later. For example, with readPhoneState on and readCallLog off on API 30,
     * the list has 7 entries.
     */
    private List<String> getRequiredPermissions()
    {
        if (requiredPermissions != null)
        {
            return requiredPermissions;
        }

        // Reads the mediator's current configuration; each caller of this method wraps the call in
        // a catch for Exception.
        final FeatureFlags features = TMCoreMediator.getConfiguration();

        final List<String> operationalPermissions = new ArrayList<>();

        operationalPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        operationalPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (features.isReadPhoneState())
        {
            operationalPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (isCallLogRequired(features))
        {
            operationalPermissions.add(Manifest.permission.READ_CALL_LOG);
        }

        operationalPermissions.add(Manifest.permission.INTERNET);
        operationalPermissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        operationalPermissions.add(Manifest.permission.ACCESS_WIFI_STATE);
        operationalPermissions.add(Manifest.permission.RECEIVE_BOOT_COMPLETED);

        requiredPermissions = operationalPermissions;
        return requiredPermissions;
    }

    /**
     * Complements the required list: READ_PHONE_STATE and READ_CALL_LOG appear here exactly when
     * they are absent from it, so each one is checked in only one of the two lists.
     */
    private List<String> getOptionalPermissions()
    {
        List<String> permissions = new ArrayList<>();

        final FeatureFlags features = TMCoreMediator.getConfiguration();

        permissions.add(Manifest.permission.WAKE_LOCK);

        if (!features.isReadPhoneState())
        {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!isCallLogRequired(features))
        {
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }

        // GET_TASKS matters only below API 21, and only when one of the app-related features is
        // on.
        if (Build.VERSION.SDK_INT < 21 && (features.isAppsBgtput() || features.isAppsInstalled() || features.isAppsUsage() || features.isDataAppsMobile() || features.isDataAppsWifi()))
        {
            permissions.add(Manifest.permission.GET_TASKS);
        }

        // The two usage permissions are listed from SDK 23, as reported by ServiceRegistry rather
        // than Build.VERSION.
        if (ServiceRegistry.getSdkVersion() >= 23)
        {
            permissions.add(Manifest.permission.PACKAGE_USAGE_STATS);
            permissions.add("android.permission.READ_NETWORK_USAGE_HISTORY");
        }

        if ( features.isSmsLog())
        {
            permissions.add(Manifest.permission.READ_SMS);
        }
        return permissions;
    }

    @Override
    public void appendDetails(StringBuilder result)
    {
        if (result == null)
        {
            return;
        }

        try
        {
            // This call comes first because it refreshes the snapshot flags that the sc fields
            // below read.
            final boolean hasInitialPermissions = hasRequiredPermissions();

            final StringBuilder sb = new StringBuilder();
            sb.append("permissions{v{2}");
            sb.append("hasRequiredPermissions{").append(hasInitialPermissions ? 1 : 0).append("}");
            sb.append("scPhoneState{").append(hasPhoneState() ? 1 : 0).append("}");
            sb.append("scCallLog{").append(hasCallLog() ? 1 : 0).append("}");
            sb.append("scLogs{").append(hasLogs() ? 1 : 0).append("}");
            sb.append("scWakeLock{").append(hasWakeLock() ? 1 : 0).append("}");
            sb.append("scUsageStats{").append(hasUsageStatsAccess() ? 1 : 0).append("}");
            sb.append("scReadNwUsage{").append(hasNetworkUsageAccess() ? 1 : 0).append("}");
            sb.append("scReadSMSLog{").append(hasSms() ? 1 : 0).append("}");

            final List<String> manifestPermissions = getManifestPermissions();
            // mfL counts every declared permission, but only platform permissions get an mfN
            // entry, and N is the index in the full list. For example,
            // [android.permission.INTERNET, a non-platform permission,
            // android.permission.WAKE_LOCK] gives mfL{3}mf0{INTERNET}mf2{WAKE_LOCK}. Braces are
            // stripped so that a name cannot break the block structure.
            sb.append("mfL{").append(manifestPermissions.size()).append("}");

            for (int i = 0; i < manifestPermissions.size(); i++)
            {
                String mfPerm = manifestPermissions.get(i);
                if (mfPerm.startsWith("android.permission."))
                {
                    mfPerm = mfPerm.replace("android.permission.", "")
                            .replace("{", "")
                            .replace("}", "");
                    sb.append("mf").append(i).append("{").append(mfPerm).append("}");
                }
            }
            sb.append("}");

            // The block is appended only once it is complete, so an exception leaves result
            // untouched.
            result.append(sb);
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public boolean hasManifestPermissions()
    {
        // Checks declarations, not grants: the answer is true when every required permission is
        // listed in the manifest, and any lookup failure yields false.
        try
        {
            final List<String> manifestPermissions = getManifestPermissions();

            for (String candidate : getRequiredPermissions())
            {
                if (!manifestPermissions.contains(candidate))
                {
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public void logManifestCheck()
    {
        // Only debuggable builds log the check. A missing required permission fails it, while a
        // missing optional permission only logs advice, with WAKE_LOCK getting its own message.
        if (!SystemInfo.isDebuggable(context))
        {
            return;
        }

        boolean success = true;

        try
        {
            List<String> manifestPermissions = getManifestPermissions();
            List<String> requiredPermissions = getRequiredPermissions();
            List<String> optionalPermissions = getOptionalPermissions();

            for (String permission : requiredPermissions)
            {
                if (!manifestPermissions.contains(permission))
                {
                    SdkLog.log(SdkLog.LogCategory.PERMISSIONS,"Manifest permission check failed, permission " + permission + " is not registered in the application manifest file.");

                    success = false;
                }
            }

            //Logging Manifest information for all the Optional permissions
            for (String permission : optionalPermissions)
            {
                if (!manifestPermissions.contains(permission))
                {
                    if (permission.equals(Manifest.permission.WAKE_LOCK))
                    {
                        SdkLog.log(SdkLog.LogCategory.PERMISSIONS,"Manifest permission check information: Permission " + permission + " is required if you use the speed test feature.");
                    }
                    else
                    {
                        SdkLog.log(SdkLog.LogCategory.PERMISSIONS,"Manifest permission check information: Permission " + permission + " may enable further measurements on some Android versions.");
                    }

                }
            }

        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
            success = false;
        }

        if (success)
        {
            SdkLog.log(SdkLog.LogCategory.PERMISSIONS,"Manifest permission check completed successfully, all mandatory permissions registered in the manifest file.");
        }
        else
        {
            SdkLog.log(SdkLog.LogCategory.PERMISSIONS,"Manifest permission check failed.");
        }
    }

    private List<String> getManifestPermissions() throws PackageManager.NameNotFoundException
    {
        // Returns the manifest-declared permission names as a new list, which is empty when the
        // package info lists none; a failed lookup throws to the caller.
        final String packageName = context.getPackageName();

        final String[] permissions = ServiceRegistry.getPackageInfoProvider().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).permissions;

        final List<String> results = new ArrayList<>();

        if (permissions != null)
        {
            Collections.addAll(results, permissions);
        }

        return results;
    }

    private boolean declaresPermission(String lookFor)
    {
        // Searches the declared permissions one by one; a lookup failure is reported and counts as
        // not declared.
        try
        {
            final PackageSummary summary = ServiceRegistry.getPackageInfoProvider().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (summary.permissions != null)
            {
                for (String candidate : summary.permissions)
                {
                    if (candidate.equals(lookFor))
                    {
                        return true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean checkUsageStatsAppOp()
    {
        // Queries the usage-stats app op for this app's uid and package and caches the outcome in
        // usageStatsAllowed. 0 is AppOpsManager.MODE_ALLOWED, so any other mode reads as not
        // allowed. Below API 23, or on an exception, the method returns false without touching the
        // field.
        try
        {
            if (Build.VERSION.SDK_INT < 23)
            {
                return false;
            }

            final ApplicationSummary appSummary = ServiceRegistry.getPackageInfoProvider().getApplicationInfo(context.getPackageName(), 0);

            usageStatsAllowed = ServiceRegistry.getAppOpsApi().checkOpNoThrow("android:get_usage_stats", appSummary.uid, appSummary.packageName) == 0;

            return usageStatsAllowed;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void initUsageStatsAppOp()
    {
        // On SDK 23, this stores true only when no decision exists yet, and an existing decision,
        // even false, is kept. After that, isUsageAccessRequired returns the stored value and no
        // longer probes traffic.
        if (ServiceRegistry.getSdkVersion() == 23)
        {
            if (AppPrefs.getUsageAccessRequired() == null)
            {
                AppPrefs.setUsageAccessRequired(true);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean isUsageAccessRequired(boolean probeTraffic)
    {
        // Only SDK 23 can answer true. A stored decision wins. Otherwise, with probeTraffic set,
        // the traffic of other installed apps decides and the outcome is stored. Without
        // probeTraffic and without a stored decision, the answer is false and nothing is stored.
        if (ServiceRegistry.getSdkVersion() != 23)
        {
            // This is only relevant for 6.0 devices!
            return false;
        }

        final Boolean userDecision = AppPrefs.getUsageAccessRequired();
        if (userDecision != null)
        {
            // Stored decision
            return userDecision;
        }

        if (probeTraffic)
        {
            try
            {
                // Look for traffic of other apps, skipping our own
                final List<PackageSummary> packages = TMCoreMediator.getInstance().getInstalledPackages();
                final int myAppUid = SystemInfo.getAppUid();
                // When the app's own uid is unknown, the method gives up without storing a
                // decision, so a later call probes again.
                if (myAppUid == -1)
                {
                    return false;
                }

                // An empty package list stores nothing and falls through to the final return of
                // true.
                if (!packages.isEmpty())
                {
                    final long now = SystemInfo.getCurrentTimeMillis();
                    for (PackageSummary summary : packages)
                    {
                        if (summary.uid == myAppUid)
                        {
                            // Skip
                            continue;
                        }

                        // For example, rx 0 plus tx 512 gives 512, which is above 0, so false is
                        // stored as soon as the first such app is found.
                        final long traffic = TrafficCounter.getRxBytes(summary.uid, now) + TrafficCounter.getTxBytes(summary.uid, now);

                        if (traffic > 0)
                        {
                            // Other apps show traffic: store that usage access is not required
                            AppPrefs.setUsageAccessRequired(false);
                            return false;
                        }
                    }

                    AppPrefs.setUsageAccessRequired(true);
                    return true;
                }
            }
            catch (Exception e)
            {
                TMCoreMediator.reportException(e);
            }

            // Reached after an exception or an empty package list; true is returned without
            // storing a decision.
            return true;
        }

        return false;
    }

    private boolean isCallLogRequired(FeatureFlags features)
    {
        // When this is false, READ_CALL_LOG moves from the required list to the optional one.
        return features.isReadCallLog() && Build.VERSION.SDK_INT >= 28;
    }
}
