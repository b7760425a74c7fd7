/*
 * Keeps the Context passed to its package-private constructor; the class has no methods of its
 * own.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

public class ContextHolder implements com.tm.t.platform.Tag {

    private Context context;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    ContextHolder(Context context) {
        this.context = context;
    }

}
