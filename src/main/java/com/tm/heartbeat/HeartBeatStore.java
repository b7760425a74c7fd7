/*
 * Persists the activation code and HeartBeatState in a private SharedPreferences file reached
 * through TMCoreMediator's context, and can erase that file entirely. Every write goes through
 * apply, which queues the disk write asynchronously instead of committing it before returning.
 */
package com.tm.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.tm.config.TMCoreMediator;

import java.io.File;

class HeartBeatStore {

    private static long getLong(String key, long defaultValue) {
        SharedPreferences prefs = getPrefs();
        return prefs.getLong(key, defaultValue);
    }

    private static void putLong(String aKey, long aValue) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(aKey, aValue);
        editor.apply();
    }

    private static SharedPreferences getPrefs() {
        return TMCoreMediator.getContext().getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Empties the preferences, then deletes the XML file and its .bak backup in the shared_prefs
     * directory beside getFilesDir.
     */
    static void clearAll() {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();

        String prefs_file = TMCoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.xml";
        new File(prefs_file).delete();
        prefs_file = TMCoreMediator.getContext().getFilesDir().getParent() + "/shared_prefs/tm_heartbeat_prefs.bak";
        new File(prefs_file).delete();
    }

    static void saveState(HeartBeatState state) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("KEY_ACTICATION_TS", state.activationTs);
        editor.putLong("KEY_DEACTIVATION_TS", state.deactivationTs);
        editor.putLong("KEY_LAST_TRANSMISSION_TS", state.lastTransmissionTs);
        // The response is stored as NO_WRAP Base64 of its default-charset bytes; loadState decodes
        // it the same way, and a missing value decodes to an empty string.
        editor.putString("KEY_LAST_TRANSMISSION_RESPONSE", Base64.encodeToString(state.lastTransmissionResponse.getBytes(), Base64.NO_WRAP));
        editor.putInt("KEY_HEARTBEAT_STATE", state.mode.ordinal());

        editor.apply();
    }

    static HeartBeatState loadState() {
        SharedPreferences prefs = getPrefs();
        HeartBeatState state = new HeartBeatState();

        state.activationTs = prefs.getLong("KEY_ACTICATION_TS", 0);
        state.deactivationTs = prefs.getLong("KEY_DEACTIVATION_TS", 0);
        state.lastTransmissionTs = prefs.getLong("KEY_LAST_TRANSMISSION_TS", 0);
        state.lastTransmissionResponse = new String(Base64.decode(prefs.getString("KEY_LAST_TRANSMISSION_RESPONSE", ""), Base64.NO_WRAP));
        // A missing mode reads as ordinal 0, which is INACTIVE; a stored ordinal outside the enum
        // throws ArrayIndexOutOfBoundsException, which is not caught here.
        state.mode = HeartBeatMonitor.HeartBeatMode.values()[prefs.getInt("KEY_HEARTBEAT_STATE", 0)];

        return state;
    }

    static void saveActivationCode(long code) {
        putLong("KEY_ACTIVATION_CODE", code);
    }

    static long loadActivationCode() {
        // Returns -1 when no code was saved. -1 is neither an activation code nor the deactivation
        // code.
        return getLong("KEY_ACTIVATION_CODE", -1);
    }

}
