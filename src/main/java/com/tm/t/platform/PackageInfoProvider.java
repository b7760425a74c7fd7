/*
 * Looks up package and application summaries by name and flags, maps uids to package names, and
 * lists installed packages.
 */
package com.tm.t.platform;

import android.content.pm.PackageInfo;

import com.tm.usage.packages.PackageInfos;

import java.util.List;

public interface PackageInfoProvider {

    PackageInfos.ApplicationSummary getApplicationInfo(String packageName, int flags);

    PackageInfos.PackageSummary getPackageInfoWithMetaData(String packageName);

    /**
     * Returns a single name, whereas getPackagesForUid2 returns every package that shares the uid.
     */
    String getPackageNameForUid(int uid);

    PackageInfos.PackageSummary getPackageInfo(String packageName, int flags);

    String[] getPackagesForUid2(int uid);

    List<PackageInfo> getInstalledPackages2(int i);
}
