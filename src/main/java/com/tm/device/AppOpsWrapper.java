/*
 * Answers app-op checks through AppOpsManager, which is fetched only on API 19 and above. Below
 * that level, or when the lookup gives null, checkOpNoThrow returns MODE_DEFAULT instead of a mode
 * from the platform.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;

import com.tm.t.platform.PermissionLookup;

/**
 * Exposes only the methods of AppOpsManager that we actually use
 */
public class AppOpsWrapper implements PermissionLookup {
    private Context context;
    private AppOpsManager appOpsManager;

    AppOpsWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(19)
    private AppOpsManager obtainAppOpsManager() {
        // The version check keeps the field null on older devices, so every later call tries again
        // and again falls back to the default.
        if (appOpsManager == null && ServiceRegistry.getSdkVersion() >= 19) {
            appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        }
        return appOpsManager;
    }

    @TargetApi(19)
    @Override
    public int checkOpNoThrow(String permissionOp, int uid, String callingPackage) {
        if(obtainAppOpsManager() != null) {
            return appOpsManager.checkOpNoThrow(permissionOp, uid, callingPackage);
        } else {
            return AppOpsManager.MODE_DEFAULT;
        }

    }
}
