/*
 * Starts the app's foreground services when a broadcast arrives, through a static helper that
 * other code can also call. Each service starts only when its saved switch is on. The usage
 * notification defaults to on and the floating indicator to off.
 */
package obvovio.calltimer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import obvovio.calltimer.services.FloatIndicatorService;
import obvovio.calltimer.services.UsageNotificationService;

public class BootReceiver extends BroadcastReceiver {

    private String tag = "BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(tag, "onReceive: ");

        // The action is read but not checked, so any broadcast sent to this receiver starts the
        // services.
        intent.getAction();
        startServicesThatAreOn(context);
    }

    /**
     * Starts the floating indicator and the usage notification if they are switched on: after
     * boot, and when the main screen opens.
     */
    public static void startServicesThatAreOn(Context context) {
        final Context appContext = context.getApplicationContext();

        final SharedPreferences prefs = appContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        final boolean floatActive = prefs.getBoolean("sp_fnactive", false);
        final boolean dataUsageActive = prefs.getBoolean("sp_tool_not_act", true);

        if (floatActive) {
            // On O and later a started foreground service must call startForeground quickly, and
            // both services do so in onCreate.
            ContextCompat.startForegroundService(appContext, new Intent(appContext, FloatIndicatorService.class));
        }

        if (dataUsageActive){
            ContextCompat.startForegroundService(appContext, new Intent(appContext, UsageNotificationService.class));
        }
    }
}
