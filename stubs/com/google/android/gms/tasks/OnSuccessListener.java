/*
 * Stand-in for Google Play services location (play-services-location): only the members this app
 * calls. The real client needs the Play services app on the device, which this app's host does not
 * have; this one answers from the platform LocationManager.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
