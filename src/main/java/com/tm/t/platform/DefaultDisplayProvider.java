/*
 * Supplies the device's default Display.
 */
package com.tm.t.platform;

import android.view.Display;

public interface DefaultDisplayProvider {

    Display getDefaultDisplay();
}
