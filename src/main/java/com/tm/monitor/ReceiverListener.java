package com.tm.monitor;

import android.content.Intent;

/**
 * Both callbacks receive the broadcast intent itself, not a copy.
 */
public interface ReceiverListener
{
	void onIntent(Intent intent);

	void onIntentCleared(Intent intent);
}
