/*
 * Runs one call task through alarm-driven broadcasts. The constructor reads the call config,
 * stores the numbers in the task's CallTaskState, builds start and stop PendingIntents, and
 * registers for call-state and service-state updates that keep callState and serviceState current.
 * onRunStart checks permission and battery, registers the receiver, sets stream volumes, and
 * schedules the start alarm and, the call length later, the stop alarm. The receiver then dials
 * for outgoing tasks, answers listed callers for incoming ones, and on stop ends the call and
 * reports success. Dialling and hanging up run only up to Android O; on later versions the task
 * aborts.
 */
package com.tm.autotest;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.tm.autotest.AutoTestTypes.ConditionResult;
import com.tm.autotest.AutoTestTypes.TaskStatus;
import com.tm.common.Logger;
import com.tm.config.TMCoreMediator;
import com.tm.trace.battery.BatteryRecord;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.Counter;
import com.tm.monitor.CallStateListener;
import com.tm.monitor.CellListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;

public class CallGenerator implements TaskRunCallbacks, CellListener, CallStateListener {

    private static final String TAG = "RO.CallGenerator";

    /**
     * Static, so the ticket of the most recent outgoing call is shared by all generators and
     * readable through getLastCallData.
     */
    private static CallTicket lastCallData;
    private final CallReceiver receiver = new CallReceiver();
    private TaskListener listener;
    private AutoTestLogger logger;
    private String[] numbers;
    private String number;
    private long durationMillis;//millis
    private IntentFilter filter;
    private PendingIntent startIntent;
    private PendingIntent stopIntent;
    private Context context;
    /**
     * Starts as an empty ServiceState so onStartIntent can read it before the first update
     * arrives.
     */
    private ServiceState serviceState = new ServiceState();
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private CallConfig config;
    private AutoTask task;

    /**
     * Requires task.callTask to be set and task.taskState to be a non-null CallTaskState;
     * otherwise the constructor throws.
     */
    CallGenerator(TaskListener listener, AutoTask task, AutoTestLogger logger) {
        this.context = TMCoreMediator.getContext();
        this.task = task;
        this.listener = listener;
        this.logger = logger;
        this.config = task.callTask;

        CallConfig.CallType callType = config.getCallType();

        // The config holds seconds, e.g. 45 becomes 45000 ms.
        durationMillis = 1000 * (callType == CallConfig.CallType.MO_CALL ? config.getMoDuration() : config.getMtDuration());
        numbers = config.getMtNumbers();
        // For an outgoing call the snapshot records only the dialled number, otherwise the whole
        // incoming list.
        number = config.getMoNumber();
        ((CallTaskState) task.taskState).numbers = (callType == CallConfig.CallType.MO_CALL ? (new String[]{number}) : numbers);


        // The receiver listens for phone-state changes and the three generator actions, including
        // a forced start that skips the state checks.
        filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("com.tm.qos.Callgenerator.start.force");
        filter.addAction("com.tm.qos.Callgenerator.start");
        filter.addAction("com.tm.qos.Callgenerator.stop");

        Intent startIntent = new Intent("com.tm.qos.Callgenerator.start");

        // The start broadcast carries the task id and the snapshot's start time, which are later
        // read back into the call ticket.
        putTaskExtras(startIntent);

        // Both PendingIntents use request code 1 but have different actions, so they stay
        // distinct; FLAG_UPDATE_CURRENT refreshes the extras of an existing start intent.
        this.startIntent = PendingIntent.getBroadcast(context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent("com.tm.qos.Callgenerator.stop");
        this.stopIntent = PendingIntent.getBroadcast(context, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        ListenerRegistry listenerRegistry = TMCoreMediator.getInstance().getNetworkMonitor();
        listenerRegistry.addCallStateListener(this);
        listenerRegistry.addCellListener(this);

        Logger.logInfo(TAG, "CallGenerator(Context _ctx) called ");
    }

    /**
     * Answers only while ringing and when the caller matches an entry of the incoming list;
     * answering then schedules the stop intent durationMillis from now.
     */
    private void onPhoneState(Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            for (String n : numbers) {
                if (number.equals(n)) {
                    // answers the call by sending a headset hook key event
                    Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    KeyEvent buttonUp = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                    buttonIntent.putExtra(Intent.EXTRA_KEY_EVENT, buttonUp);
                    context.sendOrderedBroadcast(buttonIntent, null);
                    ServiceRegistry.getAlarmApi().setAlarm(AlarmManager.RTC_WAKEUP, SystemInfo.getCurrentTimeMillis() + durationMillis, stopIntent);
                    Logger.logInfo(TAG, "Accepted incoming call");
                }
            }
        }
    }

    /**
     * Only outgoing tasks act on the start broadcast.
     */
    private void onStartIntent(Intent intent) {
        if (config.getCallType() != CallConfig.CallType.MO_CALL) return;

        int currentServiceState = this.serviceState.getState();
        int currentCallState = this.callState;

        int simState = ServiceRegistry.getSimApi().getCallState();

        // A positive call state from the SIM API overrides the listener's value, so a call seen by
        // either source counts as busy.
        if (simState > 0) currentCallState = simState;

        // A busy line ends the existing call and aborts; an idle line dials only when in service,
        // otherwise the task aborts.
        if (currentCallState != TelephonyManager.CALL_STATE_IDLE) {
            endCall();
            fail();
        } else if (currentServiceState == ServiceState.STATE_IN_SERVICE) {
            startOutgoingCall(number, intent);
        } else {
            fail();
        }
    }

    @Override
    public void onRunStart() {

        ConditionResult checkResult = checkConditions();
        // A failed check marks the task RUN_CONDITION_FAILED with its reason and aborts before
        // anything is registered or scheduled.
        if (checkResult != ConditionResult.PASSED) {
            if (task != null) {
                task.status = TaskStatus.RUN_CONDITION_FAILED;
                task.conditionResult = checkResult;

                if (listener != null) listener.onTaskAborted(task);
            }
            return;
        }

        try {
            // The CALL_PHONE argument means only broadcasters holding that permission reach the
            // receiver.
            context.registerReceiver(receiver, filter, Manifest.permission.CALL_PHONE, null);
        } catch (IllegalArgumentException e) {
            // ignored
        }

        if (startIntent != null) {
            try {
                applyMuteSetting();
                // Start fires almost at once and stop fires the call length after it; both are
                // handled by the receiver registered above.
                SystemInfo.scheduleAlarm(startIntent, 1);
                SystemInfo.scheduleAlarm(stopIntent, durationMillis + 1);
                if (this.listener != null) this.listener.onTaskStarted(task);
            } catch (Exception ex) {
                // Any failure while muting or scheduling sets INNER_EXCEPTION and reports an abort
                // instead of a start.
                TMCoreMediator.reportException(ex);
                task.status = TaskStatus.INNER_EXCEPTION;
                if (this.listener != null)
                    this.listener.onTaskAborted(task);
            }
        }
    }

    @Override
    public void onRunEnd() {
        // Detaches the state listeners added in the constructor; called after a successful finish.
        ListenerRegistry listenerRegistry = TMCoreMediator.getInstance().getNetworkMonitor();
        listenerRegistry.removeCallStateListener(this);
        listenerRegistry.removeCellListener(this);
    }

    private void unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            //Already unregistered
        }
    }

    /**
     * Success path: the receiver is unregistered, the status set to SUCCESS, the finished callback
     * sent, then the listeners removed.
     */
    private void unregisterAndFinish() {
        unregisterReceiver();

        task.status = TaskStatus.SUCCESS;
        if (listener != null) listener.onTaskFinished(task);
        onRunEnd();
    }

    /**
     * Aborts with RUN_CONDITION_FAILED; only the receiver is unregistered here.
     */
    private void fail() {
        unregisterReceiver();

        if (task != null && listener != null) {
            task.status = TaskStatus.RUN_CONDITION_FAILED;
            listener.onTaskAborted(task);
        }
    }

    private ConditionResult checkConditions() {
        boolean permission = SystemInfo.hasPermission(Manifest.permission.CALL_PHONE);

        if (!permission)
            return ConditionResult.FAILED_PERMISSION_REQUIRED;

        // A limit of -1, or no config, skips the battery check.
        int lowLimit = (config != null ? config.getBatteryLimit() : -1);

        if (lowLimit == -1)
            return ConditionResult.PASSED;

        BatteryRecord item = TMCoreMediator.getInstance().getBatteryState();
        int plugged = item.getPlugged();

        // Low battery fails only when the device is not charging, e.g. with a limit of 20 and a
        // level of 15 the check passes on USB but fails when unplugged.
        if (item.getLevel() < lowLimit) {
            if (!(plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB)) {
                return ConditionResult.FAILED_REASON_BATTERY_LEVEL;
            }
        }

        return ConditionResult.PASSED;
    }

    @Override
    public void onCancel() {
        // Cancels both pending alarms before ending the call, so neither fires after the task is
        // cancelled.
        ServiceRegistry.getAlarmApi().cancelAlarm(startIntent);
        ServiceRegistry.getAlarmApi().cancelAlarm(stopIntent);
        unregisterReceiver();
        endCall();
    }

    /**
     * Applies the mute setting of the call configuration to the listed types
     */
    private void applyMuteSetting() {
        Counter audio = ServiceRegistry.getAudioApi();
        boolean muted = (config != null && config.isMuted());
        int[] streamTypes = new int[]{4, 8, 3, 5, 2, 1, 0};

        // Volume 0 when muted, otherwise 5, applied with no flags to each listed stream type.
        int volume = (muted ? 0 : 5);

        for (int streamType : streamTypes)
            audio.setStreamVolume(streamType, volume, 0);
    }

    @Override
    public void onServiceStateChanged(ServiceState state) {
        // A null update is replaced by an empty ServiceState, so later getState calls never see
        // null.
        this.serviceState = state == null ? new ServiceState() : state;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        this.callState = state;
    }

    /**
     * Saves a ticket built from the start intent's extras, records the start time and SIM call
     * state in the snapshot, logs the start event and reports progress before dialling.
     */
    private void startOutgoingCall(String number, Intent taskIntent) {
        if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            lastCallData = readTaskExtras(taskIntent);
            CallTicket.save(lastCallData);

            if (this.task != null && this.task.taskState != null && this.task.taskState instanceof CallTaskState) {
                CallTaskState state = (CallTaskState) this.task.taskState;
                state.startTimestamp = SystemInfo.getCurrentTimeMillis();
                state.callStateStart = ServiceRegistry.getSimApi().getCallState();
            }

            if (this.logger != null)
                this.logger.logEvent(new CallEvent(CallEvent.EventType.APC_INVOKE_CALL_START,
                        SystemInfo.getCurrentTimeMillis(), lastCallData));

            if (this.listener != null && this.task != null)
                this.listener.onTaskProgress(task);

            ServiceRegistry.getSimApi().dial(number);
            Logger.logInfo(TAG, "Started outgoing call, end in: " + durationMillis / 1000 + " sec");
        } else {
            fail();
            Logger.logInfo(TAG, "Not able to start the call due to required SDK version");
        }
    }

    /**
     * Mirrors startOutgoingCall: stamps the end time and SIM call state, reports progress, logs
     * the end event with the last ticket, then hangs up.
     */
    private void endCall() {
        if (ServiceRegistry.getSdkVersion() <= Build.VERSION_CODES.O) {
            if (this.task != null && this.task.taskState != null && this.task.taskState instanceof CallTaskState) {
                CallTaskState state = (CallTaskState) this.task.taskState;
                state.endTimestamp = SystemInfo.getCurrentTimeMillis();
                state.callStateEnd = ServiceRegistry.getSimApi().getCallState();
            }

            if (this.listener != null && this.task != null)
                this.listener.onTaskProgress(task);

            if (this.logger != null)
                this.logger.logEvent(new CallEvent(CallEvent.EventType.APC_INVOKE_CALL_END,
                        SystemInfo.getCurrentTimeMillis(), lastCallData));

            ServiceRegistry.getSimApi().endCall();
        } else {
            fail();
            Logger.logInfo(TAG, "Not able to end the call due to required SDK version");
        }
    }

    private void putTaskExtras(Intent intent) {
        intent.putExtra("CALL_INTENT_EXTRA_TASK_ID", task.taskId);
        intent.putExtra("CALL_INTENT_EXTRA_TASK_START_TS", task.taskState.startTime);
    }

    /**
     * Missing extras give 0; a null intent gives a ticket with none of these fields set.
     */
    private CallTicket readTaskExtras(Intent intent) {
        CallTicket ticket = new CallTicket();

        if (intent != null) {
            ticket.type = CallTicket.TicketType.AUTOMATIC;
            ticket.taskId = intent.hasExtra("CALL_INTENT_EXTRA_TASK_ID") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_ID", 0) : 0;
            ticket.taskInit = intent.hasExtra("CALL_INTENT_EXTRA_TASK_START_TS") ? intent.getLongExtra("CALL_INTENT_EXTRA_TASK_START_TS", 0) : 0;
        }

        return ticket;
    }

    public static CallTicket getLastCallData() {
        return lastCallData;
    }

    final class CallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.logInfo(TAG, "CallReceiver: " + intent.getAction() +
                        " ServiceState: " + serviceState.getState() +
                        " CallState: " + callState);

                // A null action is mapped to an empty string because switching on a null String
                // throws; actions that match no case do nothing.
                switch ((intent.getAction() != null ? intent.getAction() : "")) {
                    case "com.tm.qos.Callgenerator.start.force":
                        // A forced start dials straight away, skipping the call-type, busy and
                        // service checks of onStartIntent.
                        startOutgoingCall(number, intent);
                        break;
                    case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                        onPhoneState(intent);
                        break;
                    case "com.tm.qos.Callgenerator.start":
                        onStartIntent(intent);
                        break;
                    case "com.tm.qos.Callgenerator.stop":
                        // Stop hangs up first, then unregisters and reports success.
                        endCall();
                        unregisterAndFinish();
                        Logger.logInfo(TAG, "Ended call");
                        break;
                }
            } catch (Exception ex) {
                // Exceptions are reported and swallowed, so one bad broadcast does not propagate
                // out of the receiver.
                TMCoreMediator.reportException(ex);
            }
        }
    }
}
