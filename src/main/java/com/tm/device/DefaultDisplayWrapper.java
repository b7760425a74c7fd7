/*
 * Gives access to the default Display through a WindowManager that is looked up from the stored
 * Context on first use and then cached; getDefaultDisplay returns null when no window manager can
 * be obtained.
 */
package com.tm.device;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

public class DefaultDisplayWrapper implements com.tm.t.platform.DefaultDisplayProvider {
    private Context context;
    private WindowManager windowManager;


    DefaultDisplayWrapper(Context context) {
        this.context = context;
    }

    private WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public Display getDefaultDisplay() {
        if (getWindowManager() != null) {
            // Reads the field directly, which the getter call just above has already filled.
            return windowManager.getDefaultDisplay();
        }
        return null;
    }
}
