/*
 * Callback that receives a user id string through onUserIDChanged.
 */
package com.tm.config;

public interface UserIdListener
{
	void onUserIDChanged(String userId);
}
