/*
 * Runs when the alert alarm set by the call receiver goes off, and acts only on the full free
 * flavor. It vibrates, ends the current call and, if redial is switched on, opens the redial
 * screen with the number carried in the intent. On Android P and later the call is ended at once
 * through TelecomManager, which needs the answer-calls permission. On older versions it is ended
 * after a stored delay, through reflection on the telephony service. The helpers read prefs, which
 * onReceive loads before calling them.
 */
package obvovio.calltimer.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.activities.RedialActivity;

public class AlarmReceiver extends BroadcastReceiver {

    private SharedPreferences prefs;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (BuildFlavor.isFreeFull()) {
            prefs = context.getApplicationContext().getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);

            // May be null if the alarm intent carries no number; it is passed on unchanged to the
            // redial screen.
            final String number = intent.getStringExtra("redialNumber");
            Log.d("AlarmReceiver", "onReceive: number: " + number);
            vibrateDevice(context);
            endCallAndRedial(context, number);
        }

    }

    private void vibrateDevice(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Wait 0 ms, buzz 300, pause 200, buzz 600, pause 200, buzz 900: three pulses of growing
        // length, 2200 ms in all.
        long[] pattern = {0, 300, 200,  600, 200,  900};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }

    private void endCallAndRedial(final Context context, final String number) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                // Without the permission it returns quietly, so no call is ended and no redial
                // screen opens.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // endCall returns false when no call was ended, and then redial is skipped.
                if (tm.endCall()) {
                    if (isRedialEnabled()) {
                        openRedialActivity(context, number);
                    }
                }
            }

        } else {

            // The delay is stored in seconds; postDelayed takes milliseconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the looper of the thread that created the Handler, which is the
                    // thread running onReceive.
                    TelephonyManager tp = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // Java reflection to gain access to TelephonyManager's
                        // ITelephony getter
                        Class c = Class.forName(tp.getClass().getName());
                        Method m = c.getDeclaredMethod("getITelephony");
                        m.setAccessible(true);
                        Object telephonyService = m.invoke(tp); // Get the internal ITelephony object
                        c = Class.forName(telephonyService.getClass().getName()); // Get its class
                        m = c.getDeclaredMethod("endCall"); // Get the "endCall()" method
                        m.setAccessible(true); // Make it accessible
                        m.invoke(telephonyService); // invoke endCall()

                        // Reached only if every reflective step above succeeded.
                        if (isRedialEnabled()) {
                            openRedialActivity(context, number);
                        }

                    } catch (Exception e) { // Many things can go wrong with reflection calls
                        // On any failure redial is skipped and the exception is only printed.
                        e.printStackTrace();
                    }
                }
            }, getHangUpDelaySeconds() * 1000);
        }
    }

    private void openRedialActivity(Context context, String number) {
        Intent intent = new Intent(context, RedialActivity.class);
        intent.putExtra("redialNumber", number);
        // Needed because the activity is started from a receiver's context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private boolean isRedialEnabled() {
        // Redial stays off unless it was saved as true.
        return prefs.getBoolean("sp_fr_num_rdl", false);
    }

    private int getHangUpDelaySeconds() {
        // Defaults to 5 seconds, so on pre-P devices the call ends 5000 ms after the alarm fires.
        return prefs.getInt("sp_fr_num_au_hu_sec", 5);
    }
}
