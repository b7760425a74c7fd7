package com.tm.config;

import com.tm.traffic.history.VoiceHistoryLoader.DailyUsage;
import com.tm.usage.sms.DataUsageProvider.UsageBucket;
import com.tm.x.usage.TrafficHistoryLoader.TrafficPeriod;

/**
 * Receives the usage totals EventDispatcher fans out: voice (A), SMS (B) and data (C).
 */
public interface CoreCallback
{
	void onVoiceUsage(long limitId, DailyUsage data);

	void onSmsUsage(long limitId, UsageBucket data);

	void onDataUsage(long limitId, TrafficPeriod result);
}
