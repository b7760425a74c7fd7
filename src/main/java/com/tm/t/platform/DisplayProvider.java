/*
 * Looks up a Display by its display id.
 */
package com.tm.t.platform;

import android.view.Display;

public interface DisplayProvider {

    Display getDisplay(int displayId);
}
