package com.tm.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.ServiceState;
import android.util.SparseArray;

import com.obmebex.feedback.IncidentManager;
import com.tm.autotest.AutoTestManager;
import com.tm.background.BandwidthMonitor;
import com.tm.background.HourlyDataUsage;
import com.tm.calllog.CallStateTracker;
import com.tm.cell.CellRecord;
import com.tm.common.Logger;
import com.tm.common.DataHelper;
import com.tm.common.Persistable;
import com.tm.facetime.FaceTimeEntry;
import com.tm.location.IoDetector;
import com.tm.location.LocTrafficMediator;
import com.tm.location.LocationTracker;
import com.tm.monitor.CellListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.network.SystemInfo;
import com.tm.qos.QosTracker;
import com.tm.quota.UsageLimitManager;
import com.tm.report.ReportBuilder;
import com.tm.signal.SignalHistogramTrace;
import com.tm.system.DataSaverMonitor;
import com.tm.trace.CellInfoCache;
import com.tm.trace.CellTrafficMonitor;
import com.tm.trace.DeviceStateTracer;
import com.tm.trace.NetworkEventTracer;
import com.tm.trace.RatTraceLog;
import com.tm.trace.TotalTrafficTracer;
import com.tm.trace.battery.BatteryTracer;
import com.tm.traffic.sim.DualSimManager;
import com.tm.usage.packages.PackageInfos.PackageSummary;
import com.tm.v.query.QueryRequest;
import com.tm.wifi.WifiStats;
import com.tm.wifi.WifiStatsFactory;
import com.tm.x.usage.TotalTrafficStore;
import com.tm.x.usage.UsageTracker;
import com.tm.x.usage.UsageTrackerFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * One collection session: built by the core when the state machine enters ACTIVE and stopped when
 * it leaves it, so getSession() is null whenever nothing is collected. It owns the tracers, which
 * register themselves on the core's ListenerRegistry, and the trace records they hand to the core
 * until the next report takes them.
 */
public class TraceMonitor implements Handler.Callback, CellListener {

    /** HttpFetchTask's result message for the connection-setup test. */
    private static final int CONNECTION_TEST_RESULT = 322;

    final Handler handler = new Handler(Looper.getMainLooper(), this);
    SignalHistogramTrace signalHistogramTrace;
    /** The foreground time per app, as stored. */
    HashMap<String, FaceTimeEntry> faceTimeEntries;

    private final StringBuilder trace = new StringBuilder();
    private ServiceState serviceState;

    private UsageTracker usageTracker;
    private TotalTrafficStore totalTrafficStore;
    private LocTrafficMediator locTrafficMediator;
    private DualSimManager dualSimManager;
    private LocationTracker locationTracker;
    private BatteryTracer batteryTracer;
    private CellInfoCache cellInfoCache;
    private CellTrafficMonitor cellTrafficMonitor;
    private DataSaverMonitor dataSaverMonitor;
    private UsageLimitManager usageLimitManager;
    private IncidentManager incidentManager;
    NetworkEventTracer networkEventTracer;
    private ConnectionSetupTest connectionSetupTest;
    private AutoTestManager autoTestManager;
    private RatTraceLog ratTraceLog;
    private StatisticsProvider statisticsProvider;
    private QosTracker qosTracker;
    private CallStateTracker callStateTracker;
    private List<Persistable> persistables;

    /**
     * Builds the tracers in the order their constructors need each other: the usage tracker feeds
     * the traffic stores and WifiStats, WifiStats the location tracker.
     */
    void start(Context context, DataHelper dataHelper) {
        ratTraceLog = new RatTraceLog();
        TMCoreMediator.getInstance().getNetworkMonitor().addCellListener(this);
        usageTracker = UsageTrackerFactory.create(context);
        totalTrafficStore = new TotalTrafficStore(usageTracker);
        totalTrafficStore.restore(dataHelper);
        locTrafficMediator = new LocTrafficMediator(usageTracker);
        dualSimManager = new DualSimManager();
        WifiStats wifiStats = WifiStatsFactory.create(usageTracker);
        // One WifiStats serves every session, and the end of the last one cleared its registration
        TMCoreMediator.getInstance().getNetworkMonitor().addConnectionListener(wifiStats);
        locationTracker = new LocationTracker(wifiStats);
        batteryTracer = new BatteryTracer();
        signalHistogramTrace = new SignalHistogramTrace();
        cellInfoCache = new CellInfoCache();
        cellTrafficMonitor = new CellTrafficMonitor();
        dataSaverMonitor = new DataSaverMonitor();
        usageLimitManager = new UsageLimitManager();
        usageLimitManager.loadLimits();
        // The stores continue from what the last session persisted (the traffic tracker's update
        // refreshes the limits, so it comes after them).
        usageTracker.setNetworkInfo(dataHelper);
        locTrafficMediator.restoreFrom(dataHelper);
        incidentManager = new IncidentManager(dataHelper);
        networkEventTracer = new NetworkEventTracer();
        networkEventTracer.register();
        connectionSetupTest = new ConnectionSetupTest(this);
        statisticsProvider = new StatisticsProvider();
        qosTracker = new QosTracker();
        if (TMCoreMediator.getConfiguration().isCalls()) {
            callStateTracker = new CallStateTracker(dataHelper);
        }
        faceTimeEntries = dataHelper.loadFacetime();
        persistables = Arrays.asList(usageTracker, totalTrafficStore, locTrafficMediator, batteryTracer,
                signalHistogramTrace.getTrace(), ratTraceLog, qosTracker);
        new DeviceStateTracer(new IoDetector(context));
        new BandwidthMonitor();
        new HourlyDataUsage();
        new TotalTrafficTracer();
        autoTestManager = new AutoTestManager();
        autoTestManager.start();
    }

    /**
     * Writes what the tracers hold, then detaches every listener from the platform.
     */
    void stop() {
        flushDatabases();
        for (Persistable persistable : persistables) {
            persistable.finish();
        }
        autoTestManager.stop();
        networkEventTracer.unregister();
        handler.removeCallbacksAndMessages(null);
        ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        registry.clearAll();
    }

    void flushDatabases() {
        DataHelper dataHelper = TMCoreMediator.getDataCollector();
        for (Persistable persistable : persistables) {
            try {
                if (persistable.shouldSerialize()) {
                    persistable.persist(dataHelper);
                }
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }
        }
    }

    /**
     * A record for the next report, written as tag{text}.
     */
    void addTrace(String tag, String text) {
        synchronized (trace) {
            trace.append(tag).append('{').append(text).append('}');
        }
    }

    /**
     * Moves the records collected so far into a report, with what the tracers keep for it: the
     * location trace, the traffic per app, the signal histograms and the auto-test log.
     */
    public void appendTrace(StringBuilder report) {
        synchronized (trace) {
            report.append(trace);
            trace.setLength(0);
        }
        locationTracker.writeTrace(report, true);
        usageTracker.appendReport(report);
        signalHistogramTrace.writeTo(report);
        autoTestManager.appendLog(report);
    }

    /**
     * The device header of a report, for results that are sent on their own.
     */
    public DeviceInfo getDeviceInfo() {
        return new DeviceInfo();
    }

    public static class DeviceInfo {
        public void appendTo(StringBuilder builder) {
            builder.append(ReportBuilder.buildDeviceHeader(true, new Date(SystemInfo.getCurrentTimeMillis())));
        }
    }

    /**
     * A new service state (radio technology, roaming) closes the current period of the RAT log.
     */
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        this.serviceState = serviceState;
        ratTraceLog.recordChange(serviceState.getRoaming());
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public String getNetworkName() {
        return serviceState != null ? serviceState.getOperatorAlphaLong() : null;
    }

    String describeCells() {
        StringBuilder cells = new StringBuilder();
        for (CellRecord cell : cellInfoCache.getCells()) {
            cells.append(cell);
        }
        return cells.toString();
    }

    /**
     * The connection-setup fetch reports its result to this handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what != CONNECTION_TEST_RESULT) {
            return false;
        }
        QueryRequest result = msg.getData().getParcelable("CONN_RESULT");
        connectionSetupTest.stopTest(msg.getData().getLong("TASK_INIT_TS"), result);
        return true;
    }

    /**
     * The test itself decides whether one is due: an hour (or the current task's interval) after
     * the last one.
     */
    void checkConnectionTest() {
        connectionSetupTest.scheduleConnectionTest(SystemInfo.getElapsedRealtime(), null);
    }

    /**
     * The traffic tracker changed: today's and yesterday's totals follow it.
     */
    public void checkpoint() {
        totalTrafficStore.recordDailyTotals();
    }

    /**
     * An incident report with this session's trace reached the server, or failed (it is not kept
     * for a retry): the outcome goes to the log.
     */
    public void onReportSent() {
        Logger.logInfo("TraceMonitor", "incident report sent");
    }

    public void onReportFailed() {
        Logger.logWarn("TraceMonitor", "incident report failed");
    }

    void clearRatTraceLog() {
        ratTraceLog.clearEntries();
    }

    /**
     * In trace mode each location record goes out as it is taken.
     */
    public boolean isTracing() {
        return locationTracker.isTraceMode();
    }

    public UsageTracker getUsageTracker() {
        return usageTracker;
    }

    TotalTrafficStore getTotalTrafficStore() {
        return totalTrafficStore;
    }

    LocTrafficMediator getLocTrafficMediator() {
        return locTrafficMediator;
    }

    DualSimManager getDualSimManager() {
        return dualSimManager;
    }

    QosTracker getQosTracker() {
        return qosTracker;
    }

    CallStateTracker getCallStateTracker() {
        return callStateTracker;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public CellInfoCache getCellInfoCache() {
        return cellInfoCache;
    }

    public BatteryTracer getBatteryTracer() {
        return batteryTracer;
    }

    public DataSaverMonitor getDataSaverMonitor() {
        return dataSaverMonitor;
    }

    public UsageLimitManager getUsageLimitManager() {
        return usageLimitManager;
    }

    public IncidentManager getIncidentManager() {
        return incidentManager;
    }

    public SparseArray<PackageSummary> getAppsWithTraffic() {
        return cellTrafficMonitor.getAppsWithTraffic();
    }

    public StatisticsProvider getStatisticsProvider() {
        return statisticsProvider;
    }

    public AutoTestManager getAutoTestManager() {
        return autoTestManager;
    }
}
