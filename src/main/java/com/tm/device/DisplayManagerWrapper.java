/*
 * Looks up displays by id through a DisplayManager that is fetched from the context only on API 17
 * and above, and kept once it is non-null.
 */
package com.tm.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.tm.t.platform.DisplayProvider;

/**
 * Wrapper for DisplayManager.
 */
public class DisplayManagerWrapper implements DisplayProvider {
    private Context context;
    private DisplayManager displayManager;

    DisplayManagerWrapper(Context context) {
        this.context = context;
    }

    @TargetApi(17)
    private DisplayManager obtainDisplayManager() {
        if (displayManager == null && ServiceRegistry.getSdkVersion() >= 17) {
            displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        }
        return displayManager;
    }

    @TargetApi(17)
    @Override
    public Display getDisplay(int displayId) {
        // Below API 17 the manager stays null, so getDisplay returns null for any id. It also
        // returns null when the service lookup fails.
        if(obtainDisplayManager() != null) {
            return displayManager.getDisplay(displayId);
        } else {
            return null;
        }
    }
}
