package com.tm.config2;

import java.util.List;

/**
 * The permission and usage-access state the SDK checks before it collects; PermissionChecker
 * answers it.
 */
public interface PermissionQuery
{
    boolean hasCallLog();

    boolean hasPhoneState();

    boolean hasLogs();

    boolean hasSms();

    boolean hasUsageStatsAccess();

    boolean hasPackageUsageStats();

    boolean hasNetworkUsageAccess();

    boolean hasNetworkUsageHistory();

    boolean hasRequiredPermissions();

    List<String> getMissingPermissions();

    void appendDetails(StringBuilder result);

    boolean hasManifestPermissions();

    void logManifestCheck();

    boolean checkUsageStatsAppOp();

    void initUsageStatsAppOp();

    boolean isUsageAccessRequired(boolean probeTraffic);
}
