/*
 * Answers per-uid storage queries through StorageStatsManager, which is fetched from the Context
 * only on O and later and then cached in a field. queryStatsForUid returns null below O, or when
 * the query throws an IOException.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.UUID;

public class StorageStatsWrapper implements com.tm.t.platform.StorageStatsProvider {

    private Context context;


    StorageStatsWrapper(Context context) {
        this.context = context;
    }

    private StorageStatsManager storageStatsManager;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public StorageStats queryStatsForUid(UUID storageId, int uid) {
        try {
            StorageStatsManager storageStatsManager = getStorageStatsManager();
            if (storageStatsManager != null) {
                return storageStatsManager.queryStatsForUid(storageId, uid);
            }
        } catch (IOException ioException) {
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private StorageStatsManager getStorageStatsManager() {
        // Below O the field stays null, so each call repeats the version check and returns null.
        if (storageStatsManager == null && ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O) {
            storageStatsManager = context.getSystemService(StorageStatsManager.class);
        }
        return storageStatsManager;
    }
}
