/*
 * Reads package and application data from the context's PackageManager, fetched on first use and
 * kept once it is non-null. Lookups by name turn the platform objects into PackageInfos summaries.
 * They return a new empty summary when the package is unknown or the manager is missing. Uid
 * lookups and the installed-package list fall back to an empty string, an empty array or an empty
 * list when the manager is missing.
 */
package com.tm.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.t.platform.PackageInfoProvider;
import com.tm.usage.packages.PackageInfos;

import java.util.ArrayList;
import java.util.List;

public class PackageManagerWrapper implements PackageInfoProvider {
    private Context context;
    private PackageManager packageManager;

    PackageManagerWrapper(Context context) {
        this.context = context;
    }
  
    private PackageManager obtainPackageManager() {
        if (packageManager == null) {
           packageManager = context.getPackageManager();
        }
        return packageManager;
    }

    @Override
    public PackageInfos.PackageSummary getPackageInfoWithMetaData(String packageName) {
        // Asks the platform to include meta-data in the returned package info.
        return getPackageInfo(packageName, PackageManager.GET_META_DATA);
    }

    @Override
    public PackageInfos.PackageSummary getPackageInfo(String packageName, int flag) {
        if (obtainPackageManager() != null) {
            try {
                // NameNotFoundException for an unknown package is swallowed, and the empty summary
                // below is returned.
                return PackageInfos.PackageSummary.fromPackageInfo(packageManager.getPackageInfo(packageName, flag));
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        }
        return new PackageInfos.PackageSummary();
    }

    
    @Override
    public String getPackageNameForUid(int uid) {
       // Falls back to an empty string only when no PackageManager is available.
       return obtainPackageManager() != null ?  obtainPackageManager().getNameForUid(uid) : "";
    }

  @Override
    public String[] getPackagesForUid2(int uid) {
       return obtainPackageManager() != null ? obtainPackageManager().getPackagesForUid(uid) : new String[0];
    }

    @Override
    public List<PackageInfo> getInstalledPackages2(int flag) {
        return obtainPackageManager() != null ? obtainPackageManager().getInstalledPackages(flag) : new ArrayList<PackageInfo>();
    }


    @Override
    public PackageInfos.ApplicationSummary getApplicationInfo(String packageName, int flag) {
        if (obtainPackageManager() != null) {
            try {
                // As with getPackageInfo, an unknown package ends in a new empty
                // ApplicationSummary rather than an exception.
                return PackageInfos.ApplicationSummary.fromApplicationInfo(packageManager.getApplicationInfo(packageName, flag ));
            } catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
        return new PackageInfos.ApplicationSummary();
    }

 
}
