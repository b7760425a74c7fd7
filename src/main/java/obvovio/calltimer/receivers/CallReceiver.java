/*
 * Watches phone-state broadcasts to time calls and drive the call tools, on the full free flavor
 * only. Each state string is mapped to a TelephonyManager state and passed to handleCallState.
 * That method compares it with the previous state, which is kept in static fields so it persists
 * between broadcasts. An outgoing call to a number in the saved list arms an alarm that later
 * fires AlarmReceiver, and the end of the call cancels that alarm. Ringing and outgoing calls show
 * the caller ID overlay, and going idle shows the hang-up dialog with the call's length.
 * Outgoing-call broadcasts are used only to catch the debug dial code.
 */
package obvovio.calltimer.receivers;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.BuildFlavor;
import obvovio.calltimer.activities.DebugActivity;
import obvovio.calltimer.hangup.CallerIdOverlay;
import obvovio.calltimer.hangup.HangUpDialogController;
import obvovio.calltimer.models.ContactModel;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Null after a missed call; the idle branch then reports a length of 0.
     */
    private static Date callStartTime;
    /**
     * Set on ringing and cleared when offhook follows a state other than ringing.
     */
    private static boolean isIncomingCall;
    /**
     * Starts idle, so an idle broadcast before any other state counts as no change and is ignored.
     */
    private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private SharedPreferences prefs;
    private Context appContext;


    @Override
    public void onReceive(Context context, Intent intent) {
        appContext = context.getApplicationContext();
        prefs = context.getSharedPreferences("sp_sh_pr_87", Context.MODE_PRIVATE);
        Bundle extras = intent.getExtras();
        int state = 0;
        if (BuildFlavor.isFreeFull() && extras != null) {
            Log.d("CallReceiver", "onReceive: action: " + intent.getAction());

            // Does nothing unless at least one of the alert, the caller ID or the hang-up dialog
            // is on.
            if (isAlertEnabled() || isCallerIdConfigured(context) || isHangUpDialogEnabled()) {
                intent.getAction();
                if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                    String outgoingPhoneNumber = extras.getString("android.intent.extra.PHONE_NUMBER");

                    // Dialing this code turns on the validator's debug mode and opens the debug
                    // screen; the receiver does not cancel the call.
                    if (outgoingPhoneNumber.equals("#2871")) {
                        AreaCodeValidator.enableDebugMode(context);
                        Intent debugIntent = new Intent(context, DebugActivity.class);
                        debugIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(debugIntent);
                    }

                    Log.d("CallReceiver", "onReceive: OUTGOING " + outgoingPhoneNumber);


                } else {
                    String phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
                    String phoneNumber = extras.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        state = TelephonyManager.CALL_STATE_IDLE;
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        state = TelephonyManager.CALL_STATE_RINGING;
                    } else {
                        // An unknown state matches no case in handleCallState but is still stored
                        // as the last state.
                        state = -1;
                    }

                    // Broadcasts without a number are dropped before handleCallState, so they
                    // never change lastCallState.
                    if (phoneNumber != null) {
                        handleCallState(context, state, phoneNumber, phoneState);
                    }

                }
            }
        }
    }

    public void handleCallState(Context context, int incomingState, String incomingNumber, String phoneState) {
        Log.d("CallReceiver", "onCallStateChanged: String: " + phoneState + " number: " + incomingNumber);
        // A repeated broadcast for the same state returns here, e.g. a second RINGING while
        // already ringing.
        if (lastCallState == incomingState) {
            // No change
            return;
        }

        switch (incomingState) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncomingCall = true;
                callStartTime = new Date();
                Log.d("CallReceiver", "onCallStateChanged: Incoming Call Ringing");

                launchCallerId(incomingNumber, true);

                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("CallReceiver", "onCallStateChanged: Offhook state");
                //A call either placed or answered
                if (lastCallState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncomingCall = false;
                    callStartTime = new Date();
                    Log.d("CallReceiver", "onCallStateChanged: Outgoing Call Started");
                    // The alert alarm is set only for outgoing calls to a number in the saved
                    // list, and only while the alert is on.
                    if (isAlertEnabled() && isFreeNumber(context, incomingNumber)){
                        Log.d("CallReceiver", "onCallStateChanged: isFreeNumber");
                        startAlert(incomingNumber);
                    }

                    launchCallerId(incomingNumber, false);
                } else {
                    // Answered: time the call from pickup.
                    callStartTime = new Date();
                }
                break;

            case TelephonyManager.CALL_STATE_IDLE:
                //Call Ended
                if (lastCallState == TelephonyManager.CALL_STATE_RINGING) {
                    Log.d("CallReceiver", "onCallStateChanged: Ringing but no pickup " + incomingNumber + " Call time " + callStartTime + " Date " + new Date());
                    // Not answered: the hang-up dialog shows a duration of 0 as such.
                    callStartTime = null;
                    if (isFreeNumber(context, incomingNumber)){
                        cancelAlert(incomingNumber);
                    }
                } else if (isIncomingCall) {
                    Log.d("CallReceiver", "onCallStateChanged: Incoming " + incomingNumber + " Call time " + callStartTime);
                    if (isFreeNumber(context, incomingNumber)){
                        cancelAlert(incomingNumber);
                    }
                } else {
                    Log.d("CallReceiver", "onCallStateChanged: outgoing " + incomingNumber + " Call time " + callStartTime + " Date " + new Date());
                    if (isFreeNumber(context, incomingNumber)){
                        cancelAlert(incomingNumber);
                    }
                }
                // No start time: the call was not answered.
                showHangUpDialog(context, callStartTime == null ? 0 : (System.currentTimeMillis() - (callStartTime).getTime()), incomingNumber);
                break;
            default:
                break;
        }
        // Stored only after the switch, so the branches above compare against the previous state.
        lastCallState = incomingState;
    }

    private void showHangUpDialog(Context context, long duration, String incomingNumber){

        if (isHangUpDialogEnabled()) {
            new HangUpDialogController(context, duration, incomingNumber);
        }

    }

    private void launchCallerId(String incomingNumber, boolean persistOnScreenOff) {
        Log.d("CallReceiver", "launchCallerId: LAUNCHING");
        if (isCallerIdConfigured(appContext)) {
            final KeyguardManager mKeyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
            // Calculate if we should keep the overlay on the screen
            boolean shouldStick = persistOnScreenOff && !mKeyguardManager.inKeyguardRestrictedInputMode();

            CallerIdOverlay.getInstance(appContext)
                    .showCallerId(incomingNumber, shouldStick);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startAlert(String number) {
        Log.d("CallReceiver", "startAlert: ");
        AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiverIntent = new Intent(appContext, AlarmReceiver.class);
        alarmReceiverIntent.putExtra("redialNumber", number);
        // cancelAlert builds a matching PendingIntent (same component, request code 86), so a new
        // alert replaces the pending one and FLAG_UPDATE_CURRENT swaps in the new number.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 86, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // With the default of 270 seconds this is 270000 ms.
        long alarmDelayMillis = getAlertSeconds() * 1000;

        long triggerAtMillis = SystemClock.elapsedRealtime() + alarmDelayMillis;
        // Uses elapsed time since boot; the alarm wakes the device and may fire even while it
        // idles.
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, alarmIntent);

        Log.d("CallReceiver", "startAlert: Alarm set at: " + triggerAtMillis + " AlarmTime: " + alarmDelayMillis + " number: " + number);
    }

    private void cancelAlert(String number) {
        Log.d("CallReceiver", "cancelAlert: number: " + number);
        AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmReceiverIntent = new Intent(appContext, AlarmReceiver.class);
        alarmReceiverIntent.putExtra("redialNumber", number);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 86, alarmReceiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Intent matching ignores extras, so any pending alert is removed whatever number it
        // carries.
        alarmMgr.cancel(alarmIntent);
    }

    private int getAlertSeconds() {
        Log.d("CallReceiver", "Alert seconds value: " + prefs.contains("sp_fr_num_al_sec"));
        return prefs.getInt("sp_fr_num_al_sec", 270);
    }

    private boolean isAlertEnabled() {
        return prefs.getBoolean("sp_fr_num_al", false);
    }

    private boolean isFreeNumber(Context context, String incomingNumber) {
        // Reads a different preferences file from the prefs field, where the saved list is kept.
        final SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        List<ContactModel> contactModels;

        String json = prefs.getString("sp_fr_num_list", null);
        if (json != null) {
            Type type = new TypeToken<List<ContactModel>>() {
            }.getType();
            // The saved list is Gson JSON of a ContactModel list.
            contactModels = gson.fromJson(json, type);

            incomingNumber = AreaCodeValidator.formatNumber(incomingNumber);
            for (ContactModel contactModel : contactModels) {
                // PhoneNumberUtils.compare lets numbers match even when they are written in
                // different formats.
                if (PhoneNumberUtils.compare(contactModel.getNumber(), incomingNumber)) {
                    return true;
                }
            }
        }
        // False when no list is saved or no entry matches.
        return false;
    }

    private boolean isCallerIdConfigured(Context context) {
        Log.d("CallReceiver", "isCallerIdConfigured: ");

        final SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        return prefs.getBoolean("sp_tl_cl_id_act", false);

    }

    private boolean isHangUpDialogEnabled() {
        final SharedPreferences prefs = appContext.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        // The hang-up dialog is on unless it was saved as false.
        return prefs.getBoolean("sp_hang_up_dialog", true);

    }

}
