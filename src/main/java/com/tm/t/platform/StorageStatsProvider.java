package com.tm.t.platform;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;

import java.util.UUID;

/**
 * Storage statistics per volume and uid, only available from API 26.
 */
public interface StorageStatsProvider {
    @TargetApi(26)
    StorageStats queryStatsForUid(UUID uuid, int uid);
}
