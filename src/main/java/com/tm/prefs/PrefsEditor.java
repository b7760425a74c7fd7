package com.tm.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.tm.config.TMCoreMediator;

public class PrefsEditor {

	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	/**
	 * The editor is kept open across several put calls and applied once in apply, so the lint
	 * warning about an uncommitted edit does not hold.
	 */
	@SuppressLint("CommitPrefEdits")
	public PrefsEditor() {
		preferences = AppPrefs.getPrefs();
		editor = preferences.edit();
	}

	/**
	 * A null or empty key is never written; it is reported as an exception instead, and the rest
	 * of the batch goes on.
	 */
	public void put(String key, String value) {
		if (key != null && key.length() > 0) {
			editor.putString(key, value);
		} else {
			logNullKey(key, value);
		}
	}

	public void put(String key, int value) {
		if (key != null && key.length() > 0) {
			editor.putInt(key, value);
		} else {
			logNullKey(key, value);
		}
	}

	public void put(String key, long value) {
		if (key != null && key.length() > 0) {
			editor.putLong(key, value);
		} else {
			logNullKey(key, value);
		}
	}

	public void put(String key, float value) {
		if (key != null && key.length() > 0) {
			editor.putFloat(key, value);
		} else {
			logNullKey(key, value);
		}
	}

	public void put(String key, boolean value) {
		if (key != null && key.length() > 0) {
			editor.putBoolean(key, value);
		} else {
			logNullKey(key, value);
		}
	}

	public void remove(String key) {
		if (key != null && key.length() > 0) {
			editor.remove(key);
		}
	}

	/**
	 * Persists asynchronously through apply() and returns no success result.
	 */
	public void apply() {
		editor.apply();
	}

	private void logNullKey(String key, Object value) {
		TMCoreMediator.reportException(new NullPointerException("key or value have to be referenced " +
				"- key: " + key +
				" value: " + value +
				" editor: " + editor));
	}
}
