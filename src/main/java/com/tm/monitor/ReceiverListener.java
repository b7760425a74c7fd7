/*
 * Receives package added and removed events as the raw Intents.
 */
package com.tm.monitor;

import android.content.Intent;

public interface ReceiverListener
{
	void onPackageAdded(Intent intent);

	void onPackageRemoved(Intent intent);
}
