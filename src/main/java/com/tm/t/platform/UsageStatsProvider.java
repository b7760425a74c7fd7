/*
 * Queries app usage statistics by interval type and time range, and app events between two times.
 */
package com.tm.t.platform;

import android.app.usage.UsageStats;

import com.tm.facetime.AppEvent;

import java.util.List;

public interface UsageStatsProvider {

    List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime);

    List<AppEvent> getEvents(long startTime, long endTime);
}
