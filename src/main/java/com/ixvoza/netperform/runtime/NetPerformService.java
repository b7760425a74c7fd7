/*
 * Long-lived service that connects to the core SDK's state controller and pushes it toward the
 * active state. Each lifecycle callback records a trace event, and onCreate, onStartCommand,
 * onBind and the battery receiver all call initStateMachine, which fetches the controller once and
 * registers the service as its listener. Entering WAITING_FOR_PERMISSIONS posts an ACTIVATE event
 * 5 s later; from Lollipop on, battery broadcasts either activate a waiting controller or, while
 * active, recheck permissions at most about every 20 s. A static flag tracks a carrier-service
 * binding, and static helpers start or bind the service.
 */
package com.ixvoza.netperform.runtime;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.carrier.CarrierService;

import com.tm.config.StateController;
import com.tm.config.StateMachine.State;
import com.tm.config.StateMachine.StateEvent;
import com.tm.config.StateMachine.StateListener;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.network.SystemInfo;
import com.tm.trace.ServiceTraceRecorder.TraceEvent;

public class NetPerformService extends Service implements StateListener {

    /**
     * Created with the looper of the thread constructing the service, so activateRunnable runs on
     * that thread.
     */
    private final Handler handler = new Handler();
    private final BatteryStateReceiver batteryStateReceiver = new BatteryStateReceiver();
    /**
     * Stays null while TMCoreMediator supplies no controller; every initStateMachine call retries
     * until one arrives.
     */
    private StateController stateMachine;


    @Override
    public void onCreate() {
        super.onCreate();

        notifyLifecycleEvent(TraceEvent.OnCreate);

        initStateMachine();

        registerBatteryReceiver();
    }

    private void initStateMachine() {
        // The null check makes the listener registration happen at most once per service instance.
        if(this.stateMachine == null) {
            this.stateMachine = TMCoreMediator.getStateController();
            if ( this.stateMachine != null) {
                this.stateMachine.addListener(this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerBatteryReceiver() {
        int sdkVersion = ServiceRegistry.getSdkVersion();
        // Below Lollipop no battery receiver is registered, so onDestroy does not unregister it.
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP)
            return;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryStateReceiver, ifilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        notifyLifecycleEvent(TraceEvent.OnStartCommand);

        initStateMachine();
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand and initStateMachine again.
        return Service.START_STICKY;
    }

    /**
     * Static, so the value is shared by all instances and read through isCarrierServiceBound.
     */
    private static boolean carrierServiceBound = false;
    @Override
    public IBinder onBind(Intent intent)
    {
        if(isCarrierServiceIntent(intent)) {
            carrierServiceBound = true;
        }

        initStateMachine();
        // A plain Binder with no methods: binding clients only need the connection to exist.
        return new Binder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if(isCarrierServiceIntent(intent)) {
            carrierServiceBound = false;
        }
        return super.onUnbind(intent);
    }

    private static boolean isCarrierServiceIntent(Intent intent) {
        // A null action gives false; bind() sends an intent without an action, so its binding
        // never sets the flag.
        if(intent.getAction() == null || !intent.getAction().equals(CarrierService.CARRIER_SERVICE_INTERFACE))
            return false;

        return true;
    }

    private Runnable activateRunnable = new Runnable() {
        @Override
        public void run() {
            // Only scheduled from onEnter, which the controller can call only after addListener
            // ran with a non-null controller.
            stateMachine.updateState(StateEvent.ACTIVATE);
        }
    };

    private void scheduleActivation() {
        // Removing first keeps one pending activation, due 5000 ms after the latest entry into
        // WAITING_FOR_PERMISSIONS.
        handler.removeCallbacks(activateRunnable);
        handler.postDelayed(activateRunnable,5000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        notifyLifecycleEvent(TraceEvent.OnDestroy);

        try {
            // A null token removes every pending callback, so a queued activation cannot run after
            // destroy.
            handler.removeCallbacksAndMessages(null);
            // Same version check as registerBatteryReceiver, so the receiver is unregistered only
            // where it was registered.
            if (ServiceRegistry.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP)
                this.unregisterReceiver(batteryStateReceiver);

            TMCoreMediator.getInstance().onServiceDestroyed();
        } catch (Exception e) {
            // Reporting instead of rethrowing lets destroy finish even if unregistering or the
            // core call fails.
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public void onEnter(State state) {
        // Only WAITING_FOR_PERMISSIONS triggers work; every other state is ignored.
        switch (state) {
            case WAITING_FOR_PERMISSIONS: {
                scheduleActivation();
                break;
            }
        }
    }

    @Override
    public void onExit(State state) {
        //no implementation needed
    }

    @Override
    public void onNoTransition() {
        //no implementation needed
    }

    private static ServiceConnection carrierServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public static void bind(Context context) {
        // BIND_AUTO_CREATE creates the service if it is not running, which runs onCreate before
        // onBind.
        context.bindService(new Intent(context, NetPerformService.class), carrierServiceConnection, BIND_AUTO_CREATE);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, NetPerformService.class));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        notifyLifecycleEvent(TraceEvent.OnLowMemory);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        notifyLifecycleEvent(TraceEvent.OnTaskRemoved);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Both lookups are checked first because the core may not exist yet when the system trims
        // memory.
        if(TMCoreMediator.getInstance() != null && TMCoreMediator.getDataUsageState() != null){
            TMCoreMediator.getDataUsageState().incrementPmp();
        }

        notifyLifecycleEvent(TraceEvent.OnTrimMemory);
    }

    private void notifyLifecycleEvent(TraceEvent traceEvent) {
        if(TMCoreMediator.getInstance() != null)
            TMCoreMediator.getInstance().getServiceTraceRecorder().onTraceEvent(traceEvent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    final class BatteryStateReceiver extends BroadcastReceiver {
        /**
         * Starts at 0, so the first ACTIVE broadcast triggers a check once elapsed realtime
         * exceeds 20000 ms.
         */
        long lastActivationTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                initStateMachine();
                String action = intent.getAction();

                // A waiting controller is activated on any broadcast, bypassing the 20 s throttle.
                if (stateMachine != null && stateMachine.getState() == State.WAITING_FOR_PERMISSIONS) {
                    stateMachine.updateState(StateEvent.ACTIVATE);
                }
                else if(stateMachine != null && stateMachine.getState() == State.ACTIVE && action != null && action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                    // With the last trigger at 100000 ms, a broadcast at 110000 is skipped (10000
                    // ≤ 20000) and one at 125000 runs and becomes the new last trigger.
                    activateIfStale(20000);
                }
            }
            catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
        }

        /**
         * SystemInfo.getElapsedRealtime() is the elapsed-realtime clock: the check fires when more
         * than minTime ms have passed since the last trigger, with a floor of 2000 ms.
         */
        private void activateIfStale(long minTime) {
            long time = (minTime < 2000) ? 2000 : minTime;
            long now = SystemInfo.getElapsedRealtime();
            if ((Math.abs(now - lastActivationTime) > time)) {
                lastActivationTime = now;

                // Missing permissions send NO_PERMISSIONS instead of ACTIVATE.
                if(!TMCoreMediator.getPermissionChecker().hasRequiredPermissions())
                    stateMachine.updateState(StateEvent.NO_PERMISSIONS);
                else
                    stateMachine.updateState(StateEvent.ACTIVATE);
            }
        }
    }

    /**
     * Reads the static flag that onBind and onUnbind maintain for carrier-service intents.
     */
    public static boolean isCarrierServiceBound() {
        return carrierServiceBound;
    }
}
