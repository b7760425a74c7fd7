/*
 * Callback that receives an integer mode value from AudioModeMonitor's poll.
 */
package com.tm.monitor;

public interface AudioModeListener {

    void onModeChanged(int mode);

}
