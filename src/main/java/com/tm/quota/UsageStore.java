/*
 * Stores the three quota lists as JSON arrays in AppPrefs, one string per type. Loading rebuilds
 * each list by creating the subclass and calling fromJson on every element. A load never returns
 * null: missing or unparsable text gives an empty list.
 */
package com.tm.quota;

import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class UsageStore {

    List<DataLimit> loadDataLimits() {
        List<DataLimit> lim = new ArrayList<>();
        String limitsData = AppPrefs.getLimitsData();
        // A null, empty or malformed string yields an empty array after the error is reported.
        JSONArray array = parseArray(limitsData);
        try {
            lim = new ArrayList<>();
            // A JSONException on one element stops the loop, and the list keeps the elements read
            // before it. Exceptions thrown by fromJson itself are not caught here.
            for (int i = 0; i < array.length(); i++) {
                DataLimit limit = new DataLimit();
                limit.fromJson(array.getJSONObject(i));
                lim.add(limit);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
        return lim;
    }

    List<SmsLimit> loadSmsLimits() {
        List<SmsLimit> lim = new ArrayList<>();
        String limitsSms = AppPrefs.getLimitsSms();
        JSONArray array = parseArray(limitsSms);
        try {
            lim = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                SmsLimit limit = new SmsLimit();
                limit.fromJson(array.getJSONObject(i));
                lim.add(limit);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
        return lim;
    }

    List<VoiceLimit> loadVoiceLimits() {
        List<VoiceLimit> lim = new ArrayList<>();
        String limitsVoice = AppPrefs.getLimitsVoice();
        JSONArray array = parseArray(limitsVoice);
        try {
            lim = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                VoiceLimit limit = new VoiceLimit();
                limit.fromJson(array.getJSONObject(i));
                lim.add(limit);
            }
        } catch (JSONException e) {
            TMCoreMediator.reportException(e);
        }
        return lim;
    }

    void saveDataLimits(List<DataLimit> limits) {
        // A null list is never written, so the old stored array stays in place.
        if (limits != null) {
            JSONArray array = new JSONArray();
            for (DataLimit l : limits) {
                // toJson rebuilds the limit's json field, which must happen before the field is
                // read, or it would hold a stale or null object.
                l.toJson();
                array.put(l.json);
            }
            AppPrefs.setLimitsData(array.toString());
        }
    }

    void saveVoiceLimits(List<VoiceLimit> limits) {
        if (limits != null) {
            JSONArray array = new JSONArray();
            for (VoiceLimit l : limits) {
                l.toJson();
                array.put(l.json);
            }
            AppPrefs.setLimitsVoice(array.toString());
        }
    }

    public void saveSmsLimits(List<SmsLimit> limits) {
        if (limits != null) {
            JSONArray array = new JSONArray();
            for (SmsLimit l : limits) {
                l.toJson();
                array.put(l.json);
            }
            AppPrefs.setLimitsSms(array.toString());
        }
    }

    /**
     * Never returns null, so callers can loop over the result directly.
     */
    private JSONArray parseArray(String limits) {
        JSONArray array = new JSONArray();
        if (limits != null && limits.length() > 0) {
            try {
                array = new JSONArray(limits);
            } catch (JSONException e) {
                TMCoreMediator.reportException(e);
            }
        }
        return array;
    }
}
