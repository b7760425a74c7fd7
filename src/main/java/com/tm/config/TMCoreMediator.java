package com.tm.config;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.ServiceState;

import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.event.NetPerformEventListener;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.obmebex.schedule.Scheduler;
import com.tm.cell.CellState;
import com.tm.common.DataHelper;
import com.tm.common.ExtMetaStore;
import com.tm.common.FileStore;
import com.tm.common.Logger;
import com.tm.common.OptInManager;
import com.tm.concurrent.Schedulers;
import com.tm.config2.FeatureFlags;
import com.tm.config2.PermissionChecker;
import com.tm.config2.PersonalizationManager;
import com.tm.config2.PersonalizationState;
import com.tm.device.RegistryBuilder;
import com.tm.device.ServiceRegistry;
import com.tm.heartbeat.HeartBeatMonitor;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationRequester;
import com.tm.monitor.ConnectionListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.LocationUtil;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.prefs.AppPrefs;
import com.tm.qos.QosTracker;
import com.tm.report.NetworkSender;
import com.tm.report.ReportConfig;
import com.tm.report.ReportListener;
import com.tm.roaming.RoamingDetector;
import com.tm.system.AppOptimizer;
import com.tm.system.ScreenState;
import com.tm.t.platform.TelephonyProvider;
import com.tm.task.TaskManager;
import com.tm.trace.ServiceTraceRecorder;
import com.tm.trace.battery.BatteryRecord;
import com.tm.trace.battery.BatteryTracer;
import com.tm.traffic.sim.DualSimManager;
import com.tm.usage.packages.InstalledPackageCache;
import com.tm.usage.packages.PackageInfos;
import com.tm.x.usage.TotalTrafficStore;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's core: one instance, built by create() from the loaded config. It holds the settings,
 * the database and the state machine from the start; initialize() adds the listener hub and the
 * parts that need it, startMonitoring() lets the state machine run. While the state is ACTIVE a
 * TraceMonitor session collects.
 */
public final class TMCoreMediator implements StateMachine.StateListener {

    /** A crash is stored in this file of records and goes out with the next report. */
    private static final String CRASH_FILE = "ro_crash.dat";
    /** The job that re-evaluates the state after a reboot, where a service may not be started. */
    private static final int REBOOT_TASK_ID = 1;
    private static final long REBOOT_TASK_DELAY_MS = 60000L;

    static TMCoreMediator instance;

    private final Context context;
    private final CoreConfig settings;
    private final long startTime;
    private final AppInfo appInfo;
    private final DataHelper dataHelper;
    private final PermissionChecker permissionChecker;
    private final EventDispatcher eventQueue = new EventDispatcher();
    private final ErrorCollector errorCollector = new ErrorCollector();
    private final StateController stateController;
    private final DataUsageState dataUsageState;
    private final OptInManager optInManager = new OptInManager();
    private final ScreenState screenState = new ScreenState();
    private final StringBuilder sharedBuilder = new StringBuilder();

    private ListenerRegistry networkMonitor;
    TaskManager taskManager;
    private EventEngine eventEngine;
    private RoamingDetector roamingDetector;
    private ServiceTraceRecorder serviceTraceRecorder;
    private PersonalizationManager personalization;
    private AppOptimizer appOptimizer;
    private InstalledPackageCache packageCache;
    private ExtMetaStore extMetaStore;
    private LocationRequester locationRequester;

    private volatile TraceMonitor session;

    /**
     * The static getters answer from here on, while the holders are built.
     */
    private TMCoreMediator(Context context, CoreConfig settings) {
        instance = this;
        this.context = context;
        this.settings = settings;
        new RegistryBuilder().build(context);
        startTime = SystemInfo.getElapsedRealtime();
        appInfo = AppInfo.load(context);
        dataHelper = new DataHelper(context, settings);
        permissionChecker = new PermissionChecker(context);
        stateController = new StateController(this);
        dataUsageState = AppPrefs.getDataUsageState();
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    // ---- lifecycle ------------------------------------------------------------------------------

    public static void create(Context context, CoreConfig config) {
        instance = new TMCoreMediator(context.getApplicationContext(), config);
    }

    public static TMCoreMediator getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * The listener hub comes first: DualSimManager, ServiceTraceRecorder and the tracers register
     * on it. A second call keeps what the first built.
     */
    public void initialize() {
        if (networkMonitor != null) {
            return;
        }
        networkMonitor = new ListenerRegistry(context);
        taskManager = new TaskManager();
        eventEngine = new EventEngine();
        roamingDetector = new RoamingDetector();
        serviceTraceRecorder = new ServiceTraceRecorder();
        personalization = new PersonalizationManager();
        personalization.loadConfigs();
        appOptimizer = new AppOptimizer(context);
        packageCache = new InstalledPackageCache();
        extMetaStore = new ExtMetaStore();
        locationRequester = new LocationRequester(context);
        eventQueue.addChangeListener(optInManager);
        networkMonitor.addAppStateListener(screenState);
        NetworkSender.addListener(ServerCommands.INSTANCE);
        Refresher.refresh();
        taskManager.refresh();
    }

    /**
     * An automatic opt-in is applied first; the service then attaches itself to the state machine,
     * which is asked to activate.
     */
    public void startMonitoring() {
        optInManager.checkOptIn();
        NetPerformService.start(context);
        stateController.activate();
    }

    /**
     * The user opts in; the listener hears of the state this leads to.
     */
    public void startListening(NetPerformStateListener listener) {
        if (listener != null) {
            stateController.addListener(new StateListenerAdapter(stateController, listener));
        }
        optInManager.optIn();
        stateController.activate();
    }

    /**
     * The user opts out: the opt-out record is sent and collection stops.
     */
    public void stopListening(NetPerformStateListener listener) {
        if (listener != null) {
            stateController.addListener(new StateListenerAdapter(stateController, listener));
        }
        optInManager.reportStatus();
        optInManager.optOut();
        stateController.deactivate();
    }

    public void startListening(ConnectionListener listener) {
        networkMonitor.addConnectionListener(listener);
    }

    /**
     * Entering ACTIVE starts a session, entering HEARTBEAT the heartbeat monitor unless it runs.
     * A failure is reported, so that the other state listeners are still told.
     */
    @Override
    public void onEnter(StateMachine.State state) {
        try {
            if (state == StateMachine.State.ACTIVE && session == null && ServiceGuard.isAllowedToRun()) {
                session = new TraceMonitor();
                session.start(context, dataHelper);
                // the message's header reads the session (its last location) on the sending thread
                optInManager.sendStatusIfUnset();
            } else if (state == StateMachine.State.HEARTBEAT && HeartBeatMonitor.peekInstance() == null) {
                HeartBeatMonitor.getInstance(context).start();
            }
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * Leaving HEARTBEAT, the heartbeat monitor stops itself if its activation was withdrawn.
     */
    @Override
    public void onExit(StateMachine.State state) {
        HeartBeatMonitor heartBeat = HeartBeatMonitor.peekInstance();
        if (state == StateMachine.State.HEARTBEAT && heartBeat != null) {
            try {
                heartBeat.stopIfDeactivated();
            } catch (Exception e) {
                reportException(e);
            }
        }
        TraceMonitor ended = session;
        if (state == StateMachine.State.ACTIVE && ended != null) {
            session = null;
            try {
                ended.stop();
            } catch (Exception e) {
                reportException(e);
            }
            // stop() empties the listener hub; the core's own listeners keep hearing
            networkMonitor.addAppStateListener(screenState);
            networkMonitor.addBatteryListener(serviceTraceRecorder);
        }
    }

    /**
     * While collecting, the service's battery prompt asks for ACTIVE again: the connection test
     * then checks whether one is due, and so does the report.
     */
    @Override
    public void onNoTransition() {
        TraceMonitor current = session;
        if (current != null) {
            current.checkConnectionTest();
            transmitIfDue();
        }
    }

    /**
     * A report goes out when the last is core.tx.interval.*.hours old, on Wi-Fi or mobile data;
     * with no connection it is made after the store interval and kept until it can be sent.
     */
    private void transmitIfDue() {
        long hours = NetworkUtil.isWifiConnected() ? settings.getTxIntervalWifiHours()
                : NetworkUtil.isNetworkConnected() ? settings.getTxIntervalMobileHours()
                : settings.getTxIntervalStoreHours();
        if (SystemInfo.getCurrentTimeMillis() - dataUsageState.getLt() >= TimeUnit.HOURS.toMillis(hours)) {
            transmit(null);
        }
    }

    /**
     * The service may be killed at any time: what the session holds is written first.
     */
    public void onServiceDestroyed() {
        TraceMonitor current = session;
        if (current != null) {
            current.flushDatabases();
        }
    }

    public void scheduleDelayedTask() {
        Scheduler scheduler = Scheduler.create();
        scheduler.addListener(new Scheduler.AlarmListener() {
            @Override
            public void onAlarm(int id) {
                Schedulers.mainThread().schedule(new Runnable() {
                    @Override
                    public void run() {
                        stateController.activate();
                    }
                });
            }
        });
        scheduler.scheduleOnce(REBOOT_TASK_ID, REBOOT_TASK_DELAY_MS);
    }

    public void resetUserId(UserIdListener listener) {
        AppPrefs.clearRandomIds();
        listener.onUserIDChanged(AppPrefs.getRandomId2());
    }

    // ---- settings and the holders of state ----------------------------------------------------

    public static Context getContext() {
        return instance != null ? instance.context : null;
    }

    public static CoreConfig getSettings() {
        return instance != null ? instance.settings : null;
    }

    public static FeatureFlags getConfiguration() {
        return instance != null ? instance.settings.getPermissions() : null;
    }

    public static PermissionChecker getPermissionChecker() {
        return instance != null ? instance.permissionChecker : null;
    }

    public static StateController getStateController() {
        return instance != null ? instance.stateController : null;
    }

    public static EventDispatcher getEventQueue() {
        return instance != null ? instance.eventQueue : null;
    }

    public static DataUsageState getDataUsageState() {
        return instance != null ? instance.dataUsageState : null;
    }

    public static DataHelper getDataCollector() {
        return instance != null ? instance.dataHelper : null;
    }

    public static TraceMonitor getSession() {
        return instance != null ? instance.session : null;
    }

    public static boolean isUserTrackingEnabled() {
        return instance.personalization.hasType(PersonalizationState.ConfigType.USER_ONLY);
    }

    public ListenerRegistry getNetworkMonitor() {
        return networkMonitor;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public PersonalizationManager getPersonalization() {
        return personalization;
    }

    public RoamingDetector getRoamingDetector() {
        return roamingDetector;
    }

    public ServiceTraceRecorder getServiceTraceRecorder() {
        return serviceTraceRecorder;
    }

    public AppOptimizer getAppOptimizer() {
        return appOptimizer;
    }

    public ExtMetaStore getExtMetaStore() {
        return extMetaStore;
    }

    public List<PackageInfos.PackageSummary> getInstalledPackages() {
        return packageCache.getPackages();
    }

    public CdrData[] getCdrData() {
        return dataHelper.loadCdrData();
    }

    public CdrData[] getSmsCdrs() {
        return dataHelper.loadCdrSms();
    }

    public ScreenState getScreenState() {
        return screenState;
    }

    public StringBuilder getSharedBuilder() {
        return sharedBuilder;
    }

    public TaskPlanner createTaskPlanner() {
        return new TaskPlanner(session, dataHelper);
    }

    /**
     * From Android 5.1 on, the running processes of other apps are no longer listed.
     */
    public boolean canListRunningProcesses() {
        return ServiceRegistry.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public void dispatchEvent(TriggerEvent event) {
        eventEngine.dispatch(event);
    }

    public void addEventListener(NetPerformEventListener listener) {
        eventEngine.addListener(listener);
    }

    // ---- what the session collects ------------------------------------------------------------

    public DualSimManager getDualSimManager() {
        TraceMonitor current = session;
        return current != null ? current.getDualSimManager() : null;
    }

    public TotalTrafficStore getTotalTrafficStore() {
        TraceMonitor current = session;
        return current != null ? current.getTotalTrafficStore() : null;
    }

    public LocTrafficMediator getLocTrafficMediator() {
        TraceMonitor current = session;
        return current != null ? current.getLocTrafficMediator() : null;
    }

    public QosTracker getQosTracker() {
        TraceMonitor current = session;
        return current != null ? current.getQosTracker() : null;
    }

    public ServiceState getServiceState() {
        TraceMonitor current = session;
        return current != null ? current.getServiceState() : null;
    }

    /**
     * The battery state as last traced, or read now when nothing is traced.
     */
    public BatteryRecord getBatteryState() {
        TraceMonitor current = session;
        return current != null ? current.getBatteryTracer().getCurrentTrace() : BatteryTracer.readCurrentTrace();
    }

    /**
     * Brings the traffic counters up to date before they are read.
     */
    public void updateTrafficStats() {
        TraceMonitor current = session;
        if (current != null) {
            current.getUsageTracker().flush();
        }
    }

    /**
     * Traffic counting starts from a new baseline.
     */
    public void restartTrafficMonitor() {
        TraceMonitor current = session;
        if (current != null) {
            current.getUsageTracker().start();
        }
    }

    /**
     * Requests a location fix for a measurement; the mode selects the providers.
     */
    public void scheduleMeasurement(int mode) {
        locationRequester.requestUpdates(mode);
    }

    public void onSpeedTestFinished() {
        locationRequester.stopUpdates();
    }

    // ---- records for the next report and messages of their own ---------------------------------

    /**
     * A (tag, text) record for the next report; dropped while nothing is collected.
     */
    public void sendPayload(String tag, String text) {
        TraceMonitor current = session;
        if (current != null) {
            current.addTrace(tag, text);
        }
    }

    /**
     * Runs in the dying thread of a crash, so the record only goes to a file.
     */
    void storeRecord(byte[] record) {
        FileStore.writeFile(record, CRASH_FILE);
    }

    /**
     * Sends what was collected for the next report: the session's records, the errors, the custom
     * data and stored crash records.
     */
    public void transmit(ReportListener listener) {
        StringBuilder message = new StringBuilder();
        TraceMonitor current = session;
        if (current != null) {
            current.appendTrace(message);
        }
        errorCollector.appendReport(message);
        extMetaStore.appendStatus(message);
        try {
            byte[] crashes = FileStore.readAndDelete(context, CRASH_FILE);
            if (crashes != null) {
                for (ByteArrayOutputStream records : FileStore.decodeRecords(crashes).values()) {
                    message.append(records.toString());
                }
            }
        } catch (Exception e) {
            reportException(e);
        }
        NetworkSender.sendInBackground(new ReportConfig(listener).setPayload(message.toString()));
    }

    public void sendMessage(String record, ReportListener listener) {
        NetworkSender.sendInBackground(new ReportConfig(listener).setPayload(record));
    }

    public void sendMessage(String record) {
        sendMessage(record, null);
    }

    public void submitTicket(StringBuilder report) {
        sendMessage(report.toString());
    }

    // ---- errors ---------------------------------------------------------------------------------

    /**
     * Before the core exists the error is only logged.
     */
    public static void reportException(Throwable e) {
        if (instance != null) {
            instance.errorCollector.recordException(e);
        } else {
            Logger.logException("TMCoreMediator", e);
        }
    }

    // ---- app identity ---------------------------------------------------------------------------

    public static String getPackageName() {
        return instance.context.getPackageName();
    }

    public static String getAppName() {
        return instance.appInfo.appName;
    }

    public static String getAppVersionName() {
        return instance.appInfo.versionName;
    }

    public static int getAppVersionCode() {
        return instance.appInfo.versionCode;
    }

    public static AppInfo getAppInfo() {
        return instance.appInfo;
    }

    /**
     * The app's version code as last stored, which Refresher compares with the current one.
     */
    public static int getStoredAppVersionCode() {
        return instance.appInfo.storedVersionCode;
    }

    public static void setStoredAppVersionCode(int versionCode) {
        instance.appInfo.storedVersionCode = versionCode;
    }

    /**
     * The platform's API level, sent in the top byte of a message's counters.
     */
    public static int getSdkLevel() {
        return ServiceRegistry.getSdkVersion();
    }

    public static int getElapsedSeconds() {
        return (int) ((SystemInfo.getElapsedRealtime() - instance.startTime) / 1000L);
    }

    // ---- location and cell ----------------------------------------------------------------------

    public static Location getLastLocation() {
        return LocationUtil.getBestLocation();
    }

    public static CellState getCellState(TelephonyProvider provider) {
        return provider.getCellState();
    }
}
