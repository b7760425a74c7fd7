/*
 * Classifies every call log entry of a map on a background thread and hands that same map to the
 * collector on the main thread. doInBackground treats its parameters as maps and calls
 * classifyAll, which classifies the entries in place. onPostExecute passes the returned map to
 * deliverResults, which forwards it only when it is non-null and non-empty. The task must be
 * executed with the map as its first parameter, and any further parameters are ignored.
 */
package com.tm.l.b.phone;

import android.os.AsyncTask;

import com.tm.common.Logger;
import com.tm.calllog.CallLogCollector;
import com.tm.calllog.CallLogEntry;

import java.util.HashMap;
import java.util.Iterator;

public class ClassifyTask extends AsyncTask {
    private final String TAG = "RO.PHONENUMBER.CLASSIFIER.AsyncTask";
    private final CallLogCollector callback;

    @Override
    protected Object doInBackground(Object[] params) {
        return classifyAll((HashMap[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResults((HashMap) result);
    }

    public ClassifyTask(CallLogCollector callback) {
        this.callback = callback;
    }

    protected HashMap<Long, CallLogEntry> classifyAll(HashMap<Long, CallLogEntry>... cles) {
        Logger.logInfo("RO.PHONENUMBER.CLASSIFIER.AsyncTask", "doInBackground");
        // Only the first map is used; a null array or a null first map yields null, so nothing
        // gets reported.
        if (cles != null && cles[0] != null) {
            Logger.logInfo("RO.PHONENUMBER.CLASSIFIER.AsyncTask", "doInBackground - classify all CLEs");
            Iterator iterator = (cles[0]).values().iterator();

            while (iterator.hasNext()) {
                CallLogEntry cle = (CallLogEntry) iterator.next();
                // Null entries are skipped and stay in the map unchanged.
                if (cle != null) {
                    cle.classify();
                }
            }

            // The same map instance is returned, with its entries changed by classify.
            return cles[0];
        } else {
            return null;
        }
    }

    protected void deliverResults(HashMap<Long, CallLogEntry> clogs) {
        Logger.logInfo("RO.PHONENUMBER.CLASSIFIER.AsyncTask", "onPostExecute");
        // Empty maps are dropped here, so the collector only sees results with at least one entry.
        if (clogs != null && !clogs.isEmpty()) {
            Logger.logInfo("RO.PHONENUMBER.CLASSIFIER.AsyncTask", "onPostExecute - CallLogTrace.append");
            this.callback.report(clogs);
        }
    }
}
