/*
 * Callback carrying a single integer value.
 */
package com.tm.monitor;

public interface ValueListener {

    void onValueChanged(int value);

}
