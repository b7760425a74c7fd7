package com.tm.report;

import android.provider.Settings;

import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;

/**
 * Identifiers of the device written in the report header.
 */
class ReportIds
{
	/**
	 * @return the Android id of the device (aid{}), empty when there is none
	 */
	static String buildCode()
	{
		String androidId = Settings.Secure.getString(TMCoreMediator.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return androidId == null ? "" : androidId;
	}

	/**
	 * @return the device id of the phone (kdev{}), as the y1{} record has it: the provider's
	 *         getDeviceId reads the IMEI (MEID on CDMA); empty without the phone-state
	 *         permission, null when the platform refuses it
	 */
	static String getDeviceId()
	{
		try
		{
			return ServiceRegistry.getSimApi().getDeviceId();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
