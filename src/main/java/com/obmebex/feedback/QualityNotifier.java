/*
 * Delivers one quality result on the main thread to every listener registered since the last
 * delivery, then drops them all.
 */
package com.obmebex.feedback;

import com.tm.concurrent.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class QualityNotifier {

    private List<QualityRequest.ResponseListener> listeners = new ArrayList<QualityRequest.ResponseListener>();

    /**
     * A QosListener added here hears the next quality result.
     */
    public synchronized void addListener(QualityRequest.ResponseListener listener) {
        listeners.add(listener);
    }

    public synchronized void notifyListeners(final QosData qosdata) {

        Schedulers.mainThread().schedule(new Runnable() {
            @Override
            public void run() {
                final List<QualityRequest.ResponseListener> pending;
                // The snapshot is taken when the task runs, so listeners added after
                // notifyListeners but before this point still get this result. Clearing under the
                // lock makes each registration one-shot.
                synchronized (QualityNotifier.this) {
                    pending = new ArrayList<QualityRequest.ResponseListener>(listeners);
                    clearListeners();
                }
                for (QualityRequest.ResponseListener listener : pending) {
                    // Listeners that are not QosListener are dropped without any callback.
                    if (listener instanceof QualityRequest.QosListener) {
                        QualityRequest.QosListener qosListener = (QualityRequest.QosListener) listener;
                        qosListener.onQosResult(qosdata);
                    }
                }
            }
        });

    }

    private void clearListeners() {
        listeners.clear();
    }
}
