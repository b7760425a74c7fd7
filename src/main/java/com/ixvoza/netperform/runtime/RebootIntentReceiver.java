/*
 * On boot, records a reboot-start trace event, asks the core to schedule a delayed task on Android
 * O and later, then increments a persisted reboot counter and logs its new value. Any exception,
 * including one from a missing core instance, is reported through TMCoreMediator instead of
 * escaping the receiver.
 */
package com.ixvoza.netperform.runtime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.prefs.AppPrefs;
import com.tm.trace.ServiceTraceRecorder.TraceEvent;

public class RebootIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        try {
            TMCoreMediator.getInstance().getServiceTraceRecorder().onTraceEvent(TraceEvent.OnStartFromRebootIntent);
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.O)
                TMCoreMediator.getInstance().scheduleDelayedTask();

            int rebootNumber = AppPrefs.getRebootNumber();
            // A stored count of 3 becomes 4; if an earlier step throws, the counter is left
            // unchanged.
            rebootNumber++;
            AppPrefs.setRebootNumber(rebootNumber);

            Logger.logInfo("REBOOT_COMPLETED", "reboot counter " + rebootNumber);

        }catch(Exception e){
            TMCoreMediator.reportException(e);
        }
    }
}
