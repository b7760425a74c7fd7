/*
 * Gives static typed access to one SharedPreferences file, opened in private mode on first use
 * under the name the core settings supply. Reads go straight to that file with the caller's
 * default, while each write creates a fresh PrefsEditor and applies it. The string helpers can
 * store values Base64-encoded, and the first opening records a creation timestamp.
 */
package com.tm.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;

abstract class PrefsStore
{
	private static SharedPreferences prefs;

	static SharedPreferences getPrefs()
	{
		if (prefs == null)
		{
			String prefFileName = TMCoreMediator.getSettings().getLocalPrefsName();
			Context ctx = TMCoreMediator.getContext();
			prefs = ctx.getSharedPreferences(prefFileName, Context.MODE_PRIVATE);

			// prefs is already assigned at this point, so this nested call returns it at once
			// without reopening the file.
			if (getPrefs() != null)
			{
				//store the time the preferences file was first created
				if (!prefs.contains("KEY_PREF_FILE_INIT_TS"))
				{
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putLong("KEY_PREF_FILE_INIT_TS", SystemInfo.getCurrentTimeMillis());
					prefsEditor.apply();
				}
			}
		}
		return prefs;
	}

	public static int getInt(String key, int defaultValue)
	{
		return getPrefs().getInt(key, defaultValue);
	}

	public static void putInt(String key, int value)
	{
		PrefsEditor prefEditor = new PrefsEditor();
		prefEditor.put(key, value);
		prefEditor.apply();
	}

	public static long getLong(String key, long defaultValue)
	{
		return getPrefs().getLong(key, defaultValue);
	}

	public static void putLong(String key, long value)
	{
		PrefsEditor prefEditor = new PrefsEditor();
		prefEditor.put(key, value);
		prefEditor.apply();
	}

	public static String getString(String key, String defaultValue)
	{
		return getPrefs().getString(key, defaultValue);
	}

	public static void putString(String key, String value)
	{
		PrefsEditor prefEditor = new PrefsEditor();
		prefEditor.put(key, value);
		prefEditor.apply();
	}

	public static String getDecodedString(String key, String defaultValue)
	{
		// An absent key makes the default itself go through decoding instead of being returned
		// directly.
		String base64String = getString(key, defaultValue);
		String decodedString = defaultValue;
		try
		{
			decodedString = new String(Base64.decode(base64String.getBytes(), Base64.NO_WRAP));
		}
		catch (IllegalArgumentException e)
		{
			// not valid Base64: the default value is returned
			TMCoreMediator.reportException(e);
		}

		return decodedString;
	}

	public static void putEncodedString(String key, String value)
	{
		try
		{
			// NO_WRAP matches the flag getDecodedString decodes with. A null value throws inside
			// the try, is reported, and leaves nothing stored.
			String encodedStringToSave = Base64.encodeToString(value.getBytes(), Base64.NO_WRAP);
			putString(key, encodedStringToSave);
		}
		catch (Exception e)
		{
			TMCoreMediator.reportException(e);
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		return getPrefs().getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value)
	{
		PrefsEditor prefEditor = new PrefsEditor();
		prefEditor.put(key, value);
		prefEditor.apply();
	}

	public static long getPrefsInitTs()
	{
		// Returns 0 only if the timestamp was never written, since getPrefs writes it when the
		// file is first opened.
		return getLong("KEY_PREF_FILE_INIT_TS",0);
	}
}
