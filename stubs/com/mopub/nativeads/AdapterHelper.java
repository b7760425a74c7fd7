/*
 * Stand-in for the MoPub ad SDK (discontinued, not on Maven Central): only the members this app
 * calls. It never has an ad to show, so the app goes on as it does when no ad is filled.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AdapterHelper {

    private final Context context;

    public AdapterHelper(Context context, int start, int interval) {
        this.context = context;
    }

    /** The ad's view: the binder's layout (a stand-in ad has no content to fill in). */
    public View getAdView(View convertView, ViewGroup parent, NativeAd nativeAd, ViewBinder viewBinder) {
        return convertView != null ? convertView
                : LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }
}
