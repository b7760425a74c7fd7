/*
 * Keeps a recurring heartbeat report running while a valid activation code is stored. start checks
 * that code, registers this receiver for its own alarm action and runs initialize. initialize
 * sends an initial heartbeat on first activation and arms a daily alarm. On each alarm, onReceive
 * sends a heartbeat only when the last successful transmission is over three days old, then
 * re-arms the alarm. stopIfDeactivated tears all of this down, and each HeartBeatSender shares the
 * state object and saves it when a send succeeds.
 */
package com.tm.heartbeat;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tm.common.IntentUtils;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.device.ServiceRegistry;

import java.util.concurrent.TimeUnit;

public class HeartBeatMonitor extends BroadcastReceiver {

    public enum ActivationResult {
        FAILED, FAILED_INVALID_CODE, FAILED_MANIFEST_ERROR, PASSED
    }

    /**
     * The receiver's filter and the alarm Intent use the same action, so the alarm broadcast lands
     * in onReceive.
     */
    private final static String ACTIVATION_INTENT_FILTER = "com.radioopt.tm.heartbeat";

    @SuppressLint("StaticFieldLeak")
    private static HeartBeatMonitor instance;
    private Context context;

    private HeartBeatState state;

    private HeartBeatMonitor(Context contextIn) {
        this.context = contextIn;
        this.state = new HeartBeatState();
    }

    public static HeartBeatMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new HeartBeatMonitor(context);
        }
        return instance;
    }

    public static HeartBeatMonitor peekInstance() {
        return instance;
    }

    public ActivationResult start() {
        // loadActivationCode gives -1 when nothing is saved, which falls through to
        // FAILED_INVALID_CODE.
        long code = HeartBeatStore.loadActivationCode();
        if (isActivationCode(code)) {

            AppPrefs.setHeartBeatState(true);

            // we shall maintain the alarm for ourselves
            IntentFilter filter = new IntentFilter(ACTIVATION_INTENT_FILTER);
            IntentUtils.registerPrivateReceiver(context, this, filter);

            // run the activation cycle
            initialize();

            return ActivationResult.PASSED;
        }
        return ActivationResult.FAILED_INVALID_CODE;
    }

    public void stopIfDeactivated() {
        long code = HeartBeatStore.loadActivationCode();
        // && binds tighter than ||. This deactivates on the deactivation code, or on code 0 while
        // in ACTIVE_MODE; HeartBeatSender stores 0 when a response carries no config, and
        // ACTIVE_STRICT_MODE ignores 0.
        if (isDeactivationCode(code) || state.mode == HeartBeatMode.ACTIVE_MODE && code == 0) {
            // we have a deactivation code
            deactivate();
        }
    }

    private void deactivate() {
        try {
            if (context != null) {
                // This throws IllegalArgumentException when the receiver was never registered; the
                // exception is swallowed so the rest of the teardown still runs.
                context.unregisterReceiver(this);
            }
        } catch (IllegalArgumentException e) {
        }
        AppPrefs.setHeartBeatState(false);
        state.mode = HeartBeatMode.INACTIVE;
        state.deactivationTs = SystemInfo.getCurrentTimeMillis();
        HeartBeatSender sender = new HeartBeatSender(state);
        // The timestamp above is set first so that this heartbeat's describe carries it. The
        // cancel below relies on createAlarmIntent building an equal PendingIntent.
        sender.sendDeactivationHeartBeat();
        // cancel the alarm
        ServiceRegistry.getAlarmApi().cancelAlarm(createAlarmIntent());
        // clean up HeartBeat persistent store
        HeartBeatStore.clearAll();
        instance = null;
    }

    public static boolean isValidCode(long code) {
        return isActivationCode(code) || isDeactivationCode(code);
    }

    /**
     * Stores the code and enables the state controller but does not call start itself; codes that
     * are not activation codes are ignored.
     */
    public static void activate(long code) {
        if (isActivationCode(code)) {
            applyActivation(true, code);
            TMCoreMediator.getStateController().activate();
        }
    }

    private void initialize() {
        state = HeartBeatStore.loadState();

        if (state.mode == HeartBeatMode.INACTIVE) {
            // we have just been started
            long storedCode = HeartBeatStore.loadActivationCode();
            // The strict activation code gives ACTIVE_STRICT_MODE and the other gives ACTIVE_MODE;
            // only ACTIVE_MODE is switched off by a config-less response.
            state.mode = (storedCode == 1963081301)?HeartBeatMode.ACTIVE_STRICT_MODE:HeartBeatMode.ACTIVE_MODE;
            state.activationTs = SystemInfo.getCurrentTimeMillis();

            // create a new HeartBeat message
            HeartBeatSender sender = new HeartBeatSender(state);
            // The state is not saved here, only after a successful transmission. If this send
            // fails, the stored mode stays INACTIVE and the next initialize sends an initial
            // heartbeat again.
            sender.sendInitialHeartBeat();

            // we need to turn heartbeat on
            scheduleNextAlarm();

        } else if ((state.mode == HeartBeatMode.ACTIVE_MODE)||(state.mode == HeartBeatMode.ACTIVE_STRICT_MODE)) {
            // the last transmission is older than three days, send a heartbeat now
            if (SystemInfo.getCurrentTimeMillis() - state.lastTransmissionTs > TimeUnit.DAYS.toMillis(3)) {
                // The test is strictly greater: a transmission exactly 259,200,000 ms (3 days) ago
                // does not trigger, but 1 ms more does. A never-sent state with timestamp 0 also
                // triggers.
                HeartBeatSender sender = new HeartBeatSender(state);
                sender.sendHeartBeat();
            }

            scheduleNextAlarm();
        }
    }

    private void scheduleNextAlarm() {
        SystemInfo.scheduleAlarm(createAlarmIntent(), TimeUnit.DAYS.toMillis(1));
    }

    private PendingIntent createAlarmIntent() {
        Intent intent = new Intent(ACTIVATION_INTENT_FILTER);
        // Request code 1 and flags 0 must stay as they are for the cancel in deactivate to match
        // this intent.
        return PendingIntent.getBroadcast(context, 1, intent, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (ACTIVATION_INTENT_FILTER.equals(action)) {
                Logger.logInfo("RO.HeartBeatMonitor", "on alarm received");

                // the last transmission is older than three days, send a heartbeat now
                if (SystemInfo.getCurrentTimeMillis() - state.lastTransmissionTs > TimeUnit.DAYS.toMillis(3)) {
                    HeartBeatSender sender = new HeartBeatSender(state);
                    sender.sendHeartBeat();
                }
                scheduleNextAlarm();
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    static void applyActivation(boolean activate, long activation_code) {
        AppPrefs.setHeartBeatState(activate);
        HeartBeatStore.saveActivationCode(activation_code);
    }

    static boolean isDeactivationCode(long code) {
        return code == 1989110901; // deactivation code
    }

    private static boolean isActivationCode(long code) {
        return code == 1963081302 || code == 1963081301; // normal activation code, strict activation code
    }

    /**
     * HeartBeatStore persists these ordinals and describe sends them, so reordering the constants
     * changes what stored and sent values mean.
     */
    enum HeartBeatMode {
        INACTIVE, ACTIVE_STRICT_MODE, ACTIVE_MODE
    }
}
