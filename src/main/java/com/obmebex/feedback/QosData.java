/*
 * Holds four quality categories, each as a weight and value pair, parsed from a JSON array of
 * objects with the keys t, m and w. Results come either from a server response through parse or
 * from a Base64 file through load. save writes the response's qos array to that same file so that
 * load can restore it later.
 */
package com.obmebex.feedback;

import android.content.Context;
import android.util.Base64;

import com.tm.common.FileStore;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QosData {

    /**
     * Each array stays null until an entry of its type is parsed; a later entry of the same type
     * replaces it.
     */
    double[] coverage = null;//weight, 1 - value

    double[] data = null;//weight, value

    double[] voice = null;//weight, value

    double[] signal = null;//weight, value

    public void load(Context ctx) {
        try {
            byte[] buff = FileStore.readAndDelete(ctx, "ro_fbk_qos.dat");
            if (buff != null) {
                // The file holds Base64 of the JSON text, the reverse of the encoding in save.
                buff = Base64.decode(buff, Base64.NO_WRAP);
                String data = new String(buff);
                JSONArray json = new JSONArray(data);
                parseArray(json);
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    public void save(JSONObject json, Context ctx) {
        try {
            JSONArray categories = json.getJSONArray("qos");
            String data = categories.toString();
            byte[] blob = data.getBytes();
            FileStore.writeFileWithMode(ctx, Base64.encodeToString(blob, Base64.NO_WRAP).getBytes(), "ro_fbk_qos.dat", Context.MODE_PRIVATE);
        } catch (Exception e) {
        	TMCoreMediator.reportException(e);
        }
    }

    public boolean parse(JSONObject json) {
        boolean success = false;
        try {
            if (json.has("qos")) {
                success = parseArray(json.getJSONArray("qos"));
            }
        } catch (Exception e) {
        	TMCoreMediator.reportException(e);
        }
        return success;
    }

    private boolean parseArray(JSONArray qosArray) throws JSONException {
        
        // Null or empty input returns false and leaves every category untouched.
        if( qosArray == null || qosArray.length() == 0 ){
            return false;
        }
        
        Logger.logInfo("TMFeedbackQuality", "Parsing JSON::"+qosArray.toString());

        for (int i = 0; i < qosArray.length(); i++) {
            // getJSONObject throws on an element that is not an object; entries parsed before it
            // keep their values, and parse then returns false.
            JSONObject tmp = qosArray.getJSONObject(i);

            String type = tmp.optString("t", "");
            // A missing or non-numeric m or w reads as 0.
            Double value = tmp.optDouble("m", 0);
            Double weight = tmp.optDouble("w", 0);

            // For example, t cov with m 0.8 and w 2 gives coverage {2, 0.2}.
            if (type.equals("cov")) {
                coverage = new double[2];
                coverage[0] = weight;
                coverage[1] = value;
                //Coverage value is stored inverted
                coverage[1] = 1 - coverage[1];
            }
            if (type.equals("sig")) {
                signal = new double[2];
                signal[0] = weight;
                signal[1] = value;
            }
            if (type.equals("data")) {
                data = new double[2];
                data[0] = weight;
                data[1] = value;
            }
            if (type.equals("voice")) {
                voice = new double[2];
                voice[0] = weight;
                voice[1] = value;
            }
        }

        // Unknown types are skipped and the result is still true.
        return true;
    }
}
