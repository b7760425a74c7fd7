/*
 * Stand-in for Google Play services location (play-services-location): only the members this app
 * calls. The real client needs the Play services app on the device, which this app's host does not
 * have; this one answers from the platform LocationManager.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that has already succeeded; listeners are called later on the main thread. */
public class Task<TResult> {

    private final TResult result;

    /**
     * Always already succeeded, unlike real Tasks, which may be pending or fail.
     */
    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
