/*
 * Runs a periodic connection-setup test and reports its result. scheduleConnectionTest samples
 * Wi-Fi, mobile, roaming, idle and service state, then decides from the elapsed time, the task
 * interval and a just-ended device idle mode whether a round is due. A due round records an
 * "envPre" snapshot and either calls startTest, which listens for signal updates, schedules a
 * measurement and starts an HttpFetchTask thread, or calls stopTest at once with an empty
 * QueryRequest. stopTest records "envPost", derives stateAfter and unregisters the listener. It
 * then sends a text report, stores a ConnectTestRecord and may resolve an incident. The
 * connectivity fields, stateBefore and logEntries are set during scheduling and read again at
 * stop, so scheduleConnectionTest must run first.
 */
package com.tm.config;

import android.location.Location;
import android.telephony.ServiceState;

import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.common.DataCodec;
import com.tm.common.DataHelper;
import com.tm.common.Logger;
import com.tm.common.PermissionUtil;
import com.obmebex.feedback.IncidentManager;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.monitor.CellInfoListener;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.report.ReportBuilder;
import com.tm.signal.CellSignal;
import com.tm.speedtest.collector.HttpFetchTask;
import com.tm.v.query.QueryRequest;
import com.tm.task.TaskSnapshot;

import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as a ReportSource, supplying the tag and version string, and as a CellInfoListener, only to
 * keep the latest data-capable signal reading.
 */
public final class ConnectionSetupTest implements ReportSource, CellInfoListener {
    private final String urlTag;
    private final TraceMonitor owner;
    /**
     * wifiConnected and mobileConnected are 0/1 flags sampled in scheduleConnectionTest and reused
     * for task lookup at start and at report time.
     */
    private int wifiConnected;
    private int mobileConnected;
    /**
     * stateBefore and stateAfter encode connectivity as -1 out of service, 0 Wi-Fi, 1 mobile, 2
     * neither; mobile wins when both are connected.
     */
    private int stateBefore;
    private int stateAfter;
    /**
     * Compared with the time argument of scheduleConnectionTest; it only moves forward when a
     * round actually proceeds.
     */
    private long lastEventTime;
    private long durationMs;
    /**
     * Uptime between two proceeding rounds, reported next to durationMs in the tt{} segment.
     */
    private long elapsedMs;
    private long lastCheckTime;
    /**
     * Service state captured at scheduling time; updateStateAfter reuses it and does not refresh
     * it.
     */
    private int serviceState;
    private int roaming;
    /**
     * Latest signal that supports the DATA network type; reset to null on each start and read for
     * snapshots and the stored dBm.
     */
    private CellSignal dataSignal = null;
    private String target = null;
    private boolean deviceIdle = false;

    ConnectionSetupTest(TraceMonitor monitor) {
        this.owner = monitor;
        final long time = SystemInfo.getElapsedRealtime();
        // Starting half an hour in the past makes the first round due 30 minutes after
        // construction with the default one-hour interval: lastEventTime = T - 1,800,000, so at T
        // + 1,800,000 the duration is 3,600,000, which is not below the interval.
        this.lastEventTime = time - getHourMillis() / 2;

        final long uptime = SystemInfo.getUptimeMillis();
        this.lastCheckTime = uptime - getHourMillis() / 2;
        // The URL is read once here, so getVersion keeps the URL that was configured when this
        // object was built.
        urlTag = "v{10}url{" + getUrl() + "}";
    }

    public void startTest(long time) {
        // Pending handler messages with what 322 are dropped before a new fetch starts.
        if (owner.handler != null) {
            owner.handler.removeMessages(322);
        }
        TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
        dataSignal = null;
        // A completed task for the current transport schedules measurement 3; otherwise the
        // configured conntest mode is scheduled, and only if one is set.
        if(isTaskEnabled(SystemInfo.getCurrentTimeMillis(), mobileConnected, wifiConnected)) {
            TMCoreMediator.instance.scheduleMeasurement(3);
        } else {
            if(TMCoreMediator.getConfiguration().hasConntestMode()){
                TMCoreMediator.instance.scheduleMeasurement(TMCoreMediator.getConfiguration().getConntestMode());
            }
        }
        // The fetch runs on its own thread and is given the owner's handler and the start time.
        final HttpFetchTask httpFetchTask = new HttpFetchTask(owner.handler, getUrl(), time);
        new Thread(httpFetchTask).start();
    }

    public void stopTest(long time, QueryRequest config) {
        try {
            Logger.logInfo("RO.ConnSetups", "Stop connection test");

            // The post snapshot must be taken before buildReport, which emits and then clears
            // logEntries.
            recordEvent("envPost", time);
            updateStateAfter();
            // The listener is removed before reporting, so dataSignal stays as it was when the test
            // stopped.
            TMCoreMediator.getInstance().getNetworkMonitor().removeCellInfoListener(this);
            this.buildReport(config, time);
            this.recordResult(config, time);
            this.reportResult(config);
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    private void reportResult(QueryRequest config) {
        // Alarm 3 is resolved only when the request ended with error code 0 and mobile data is
        // connected now, not when the test started.
        if (config.getErrorCode() == 0 && NetworkUtil.isMobileConnected()) {
            final IncidentManager incidentManager = owner.getIncidentManager();
            if (incidentManager != null) {
                incidentManager.resolveForAlarm(3);
            }
        }
    }

    /**
     * The report has the form conn{v{2}...} with segments in a fixed order. The summary, pre/post
     * states, snapshots, phone info, trace log, off-service cells, screen/target/time, task and
     * idle modes follow each other, and the result is sent under getTag().
     */
    private void buildReport(QueryRequest config, long time) {
        final StringBuilder result = new StringBuilder();
        result.append("conn{v{2}");
        result.append(config.getSummary());
        this.appendAtStates(result);
        this.appendLogEntries(result);
        this.appendPhoneInfo(result);
        this.appendStatus(result);
        this.appendLocationCells(result);
        this.appendTimeInfo(result);
        this.appendTask(result, time);
        this.appendDataModes(result);
        final StringBuilder report = result.append("}");
        TMCoreMediator.instance.sendPayload(this.getTag(), report.toString());
    }

    private void appendTimeInfo(StringBuilder result) {
        result.append("dp{")
                .append(TMCoreMediator.getInstance().getScreenState().isScreenOn() ? "1" : "0").append("}");
        if (target != null) {
            result.append("tg{").append(this.target).append("}");
        }
        // tt{durationMs|elapsedMs}, for example tt{3600000|3599000}.
        result.append("tt{").append(durationMs).append("|").append(elapsedMs)
                .append("}");
    }

    private void appendLocationCells(StringBuilder result) {
        final ServiceState state = TMCoreMediator.getInstance().getServiceState();
        // Cells are listed only when the service state is known and not in service.
        if (state != null && state.getState() != ServiceState.STATE_IN_SERVICE) {
            result.append("lcells{").append(owner.describeCells()).append("}");
        }
    }

    private void appendPhoneInfo(StringBuilder result) {
        final CellState cell = TMCoreMediator.getCellState(ServiceRegistry.getSimApi());
        result.append(cell.getSummary());
    }

    private void appendStatus(StringBuilder result) {
        result.append(owner.networkEventTracer.getLogText());
    }

    /**
     * Same precedence as stateBefore: Wi-Fi gives 0, mobile overrides with 1, and a saved
     * out-of-service state overrides both with -1.
     */
    private void updateStateAfter() {
        boolean is_wifi_present = NetworkUtil.isWifiConnected();
        boolean is_mobile_present = NetworkUtil.isMobileConnected();
        stateAfter = 2;

        if (is_wifi_present) {
            stateAfter = 0;
        }
        if (is_mobile_present) {
            stateAfter = 1;
        }
        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            stateAfter = -1;
        }
    }

    private void appendDataModes(StringBuilder result) {
        result.append("dm{").append(deviceIdle ? "1" : "0").append("}");
        result.append("ldm{").append(PermissionUtil.isLightDeviceIdleMode() ? "1" : "0")
                .append("}");
    }

    private void appendTask(StringBuilder result, long time) {
        // The task is looked up at the stop time, for the transport flags sampled at scheduling.
        // The segment reads tsk{id#lastRun#3600000#1} for a completed task.
        final TaskSnapshot t = findTask(time, mobileConnected, wifiConnected);
        if (t != null) {
            result.append("tsk{").append(t.id).append("#")
                    .append(t.lastRun).append("#").append(this.getHourMillis())
                    .append("#").append(t.completed ? 1 : 0).append("}");
        }
    }

    private void recordResult(QueryRequest config, long time) {
        final DataHelper helper = TMCoreMediator.getDataCollector();
        final TelephonyProvider provider = ServiceRegistry.getSimApi();
        final CellState cell;
        // Cell details are stored only when the configuration enables location cells; otherwise
        // the name is empty and the radio type is 0.
        if (TMCoreMediator.getConfiguration().isLocationCell()) {
            cell = TMCoreMediator.getCellState(provider);
        } else {
            cell = null;
        }
        long position = 0;
        int accuracy = -1;
        int dbm = -1;
        String provider_name = "";

        final Location location = TMCoreMediator.getLastLocation();
        // only locations from the last two minutes are used
        if (location != null && (SystemInfo.getCurrentTimeMillis() - location.getTime() < 120000L)) {
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            final float accuracyMeters = location.getAccuracy();
            position = DataCodec.packCoordinates(latitude, longitude);
            // Accuracy is truncated to whole meters, so 12.7 becomes 12; a missing or non-positive
            // accuracy keeps -1.
            if (location.hasAccuracy() && accuracyMeters > 0.0) {
                accuracy = (int) accuracyMeters;
            }
            provider_name = location.getProvider();
        }
        if (dataSignal != null) {
            // dbm stays -1 when no data-capable signal arrived since startTest, or for an
            // immediate stop.
            dbm = dataSignal.getDbm();
        }
        final ConnectTestRecord record = new ConnectTestRecord();
        record.timestamp = time;
        record.networkName = cell == null ? "" : cell.getNetworkInfo().getOperatorName();
        record.radioType = cell == null ? 0 : cell.getRadioTypeId();
        record.cellState = cell;
        record.signalLevel = dbm;
        record.coords = position;
        record.accuracy = accuracy;
        record.provider = provider_name;
        record.durationMs = config.getDurationMs();
        // Both duration fields receive the request's duration.
        record.timeoutMsAlt = config.getDurationMs();
        record.errorCode = config.getErrorCode();
        record.stateBefore = stateBefore;
        record.stateAfter = stateAfter;
        record.httpCode = config.getStatusCode();
        record.packetCount = config.getContentLength();
        record.message = config.getErrorMessage();
        // A test that started on Wi-Fi is tagged with the Wi-Fi code; every other start state uses
        // the current network subtype.
        record.networkType = stateBefore == 0
                ? NetworkTypeResolver.NetworkType.WIFI.getCode()
                : NetworkTypeResolver.getNetworkSubtype();
        if (helper != null) {
            helper.insertConnectTest(record);
            // Old rows are pruned right after each insert, always with the argument 60.
            helper.deleteOldConnectTests(60);
        }
    }

    private void appendAtStates(StringBuilder result) {
        result.append("atpre{").append(stateBefore).append("}");
        result.append("atpost{").append(stateAfter).append("}");
    }

    /**
     * Walks the snapshots in ascending time order and keeps an entry only if it is more than 1000
     * ms after the last kept one. For keys 1000500, 1001200 and 1002000, the first is kept, the
     * second (700 ms later) is skipped and the third (1500 ms after the first) is kept. The map is
     * then cleared, so each report carries only its own round.
     */
    private void appendLogEntries(StringBuilder result) {

        if (logEntries != null) {
            long cutoff = 0;
            for (final Map.Entry<Long, String> entry : logEntries.entrySet()) {
                // entries closer than one second to the last taken one are skipped
                if (entry.getKey() - cutoff > 1000L) {
                    cutoff = entry.getKey();
                    result.append(entry.getValue());
                }
            }
            logEntries.clear();
        }
    }

    /**
     * Keyed by wall-clock milliseconds, so two snapshots in the same millisecond overwrite each
     * other.
     */
    private TreeMap<Long, String> logEntries = new TreeMap<>();

    @Override
    public void onSignalStrengthChanged(CellSignal info) {
        try {
            // Signals that do not support DATA leave the previous reading in place.
            if (info.supportsNetworkType(CellRecord.NetworkType.DATA)) {
                this.dataSignal = info;
            }
        } catch (Exception e) {
            TMCoreMediator.reportException(e);
        }
    }

    @Override
    public String getVersion() {
        return urlTag;
    }

    /**
     * Runs only when the task interval (or one hour) has passed since the last event, or when
     * device idle mode has just ended on API 24+.
     */
    public void scheduleConnectionTest(long time, String type) {
        // Target, connectivity flags and idle state are updated even when the round is not due, so
        // the next call compares against this call's idle state.
        this.target = type;
        long duration = time - this.lastEventTime;
        long time_ms = SystemInfo.getCurrentTimeMillis();
        this.wifiConnected = NetworkUtil.isWifiConnected() ? 1 : 0;
        this.mobileConnected = NetworkUtil.isMobileData(true) ? 1 : 0;
        this.roaming = (NetworkUtil.isRoaming() ? 1 : 0);
        boolean wasDeviceIdle = this.deviceIdle;
        this.deviceIdle = PermissionUtil.isDeviceIdleMode();

        // on Android 7+ leaving device idle mode forces a new test regardless of the interval
        boolean deviceIdleEnded = ServiceRegistry.getSdkVersion() >= 24 && wasDeviceIdle && !this.deviceIdle;

        // Due when at least the interval has passed: for example 3,700,000 ms since the last event
        // against the one-hour default.
        boolean taskTimePassed = duration >= getTestInterval(this, time_ms, mobileConnected, wifiConnected);
        // An early return leaves lastEventTime, the states and logEntries untouched.
        if (!deviceIdleEnded && !taskTimePassed) {
            return;
        }

        lastEventTime = time;
        durationMs = duration;
        long uptime = SystemInfo.getUptimeMillis();
        elapsedMs = uptime - lastCheckTime;
        lastCheckTime = uptime;
        final ServiceState ss = owner.getServiceState();
        // A missing service state counts as in service.
        serviceState = ServiceState.STATE_IN_SERVICE;
        if (ss != null) {
            serviceState = ss.getState();
        }
        // Each connected transport must be enabled in the configuration; with nothing connected,
        // testActive stays true and the round ends in an immediate stop.
        boolean testActive = true;

        stateBefore = 2;
        if (wifiConnected > 0) {
            testActive &= isWifiTest();
            stateBefore = 0;
        }
        if (mobileConnected > 0) {
            testActive &= isMobileTest();
            stateBefore = 1;
        }
        if (serviceState == ServiceState.STATE_OUT_OF_SERVICE) {
            stateBefore = -1;
        }

        // Roaming blocks the test only without Wi-Fi and only when roaming tests are disabled.
        boolean roamingBlocked = wifiConnected == 0 && roaming > 0 && !isRoamingTest();

        if (testActive) {
            recordEvent("envPre", time_ms);
            if (serviceState == ServiceState.STATE_IN_SERVICE
                    && (mobileConnected > 0 || wifiConnected > 0)
                    && !deviceIdle
                    && !roamingBlocked) {
                startTest(time_ms);
            } else {
                // Conditions for a real fetch are not met, so a report is still produced at once
                // with a fresh QueryRequest.
                stopTest(time_ms, new QueryRequest());
            }
        }
    }

    private void recordEvent(String event, long time_ms) {
        final StringBuilder entry = new StringBuilder();
        final Location lastLocation = TMCoreMediator.getLastLocation();
        ReportBuilder.appendNamedSnapshot(entry, event, time_ms, dataSignal, lastLocation);
        // The key is a fresh current time, so it can differ slightly from time_ms inside the
        // snapshot.
        logEntries.put(SystemInfo.getCurrentTimeMillis(), entry.toString());
    }

    /**
     * The mobile lookup overrides the Wi-Fi one. When mobile is connected but has no TaskSnapshot,
     * the result is null even if a Wi-Fi snapshot was found.
     */
    private static TaskSnapshot findTask(long time, int mobileState, int wifiState) {
        TaskSnapshot sn = null;
        if (wifiState > 0) {
            if (TMCoreMediator.instance.taskManager.getWifiTaskAt(time)
                    instanceof TaskSnapshot) {
                sn = (TaskSnapshot) TMCoreMediator.instance.taskManager.getWifiTaskAt(time);
            }
        }
        if (mobileState > 0) {
            if (TMCoreMediator.instance.taskManager.getMobileTaskAt(time)
                    instanceof TaskSnapshot) {
                sn = (TaskSnapshot) TMCoreMediator.instance.taskManager.getMobileTaskAt(time);
            } else {
                sn = null;
            }
        }
        return sn;
    }

    /**
     * One hour unless an enabled task exists, in which case that task's lastRun value is used as
     * the interval.
     */
    private static long getTestInterval(ConnectionSetupTest test, long now, int mobile, int wifi) {
        long duration = test.getHourMillis();
        final TaskSnapshot t = findTask(now, mobile, wifi);
        if (t != null && t.enabled) {
            duration = t.lastRun;
        }
        return duration;
    }

    /**
     * True only for a task that exists and is marked completed.
     */
    private static boolean isTaskEnabled(long now, int mobile, int wifi) {
        boolean enabled = false;
        final TaskSnapshot t = findTask(now, mobile, wifi);
        if (t != null && t.completed) {
            enabled = true;
        }
        return enabled;
    }

    private boolean isWifiTest() {
        return TMCoreMediator.getConfiguration().isConntestWifi();
    }

    private boolean isMobileTest() {
        return TMCoreMediator.getConfiguration().isConntestMobile();
    }

    private boolean isRoamingTest() {
        return TMCoreMediator.getConfiguration().isConntestRoam();
    }

    private String getUrl() {
        return TMCoreMediator.getSettings().getConnTestUrl();
    }

    private int getHourMillis() {
        // 3,600,000 ms.
        return 60 * 60 * 1000;
    }

    @Override
    public ReportSource.MessageHeader getMetadata() {
        return null;
    }

    @Override
    public void onCellInfoChanged(CellRecord cellRecord) {
    }

    @Override
    public void onCellLocationChanged(CellState state) {
    }

    /**
     * Also used as the payload tag in buildReport.
     */
    @Override
    public String getTag() {
        return "ConnSetups";
    }

}
