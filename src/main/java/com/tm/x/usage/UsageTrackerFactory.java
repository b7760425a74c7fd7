/*
 * Picks the tracker by SDK level: 24 and above gets DataUsageTracker over the data collector,
 * lower levels a bare TrafficTrace.
 */
package com.tm.x.usage;

import android.content.Context;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;

public class UsageTrackerFactory {
	
	public static UsageTracker create(final Context context) {
		if (ServiceRegistry.getSdkVersion() >= 24) {
			return new DataUsageTracker(context, TMCoreMediator.getDataCollector());
		}
		return new TrafficTrace();
	}
}
