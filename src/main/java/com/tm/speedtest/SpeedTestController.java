/*
 * Drives one speed-test run as a message-driven sequence on an Android Handler. checkAndStart,
 * reached through message 1000 or stage 9, validates the server and the network; startTest then
 * resets state and writes a config header. Each public runStage call starts one measurement, and a
 * disabled or cooled-down stage falls through to the next one. Tasks, throughput collectors and
 * the video task post results back to handleMessage, which closes a brace-delimited segment in the
 * shared log builder, copies it into resultBuffer, updates the SpeedTestResult and reports the
 * message to the ProgressListener. Message 1 runs finishTest, which attaches a recent location and
 * sends resultBuffer with trace data as a background report.
 */
package com.tm.speedtest;

import android.content.Context;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.CellLocation;
import android.text.TextUtils;

import com.tm.autotest.SpeedTestConfig;
import com.tm.cell.CellRecord;
import com.tm.cell.CellState;
import com.tm.config.Refresher;
import com.tm.config.TMCoreMediator;
import com.tm.config.TraceMonitor;
import com.tm.config.TrafficCounter;
import com.obmebex.feedback.QualityRequest;
import com.tm.config2.FeatureFlags;
import com.tm.device.ServiceRegistry;
import com.tm.json.JsonObject;
import com.tm.location.LocationRequester;
import com.tm.monitor.CellInfoListener;
import com.tm.network.LocationUtil;
import com.tm.network.NetworkUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.report.NetworkSender;
import com.tm.report.ReportBuilder;
import com.tm.report.ReportConfig;
import com.tm.signal.CellSignal;
import com.tm.speedtest.collector.BaseTask;
import com.tm.speedtest.collector.ConfigFetchTask;
import com.tm.speedtest.collector.DataFetchTask;
import com.tm.speedtest.collector.PingTask;
import com.tm.speedtest.collector.SampleTask;
import com.tm.speedtest.collector.SocketFetchTask;
import com.tm.speedtest.collector.TaskError;
import com.tm.speedtest.collector.ThroughputCollector;
import com.tm.speedtest.collector.VideoTestTask;
import com.tm.speedtest.collector.WarmupDownloadTask;
import com.tm.netprobe.HeaderFetchTask;
import com.tm.netprobe.NetworkSnapshot;
import com.tm.netprobe.NotificationSettings;
import com.tm.netprobe.PingUtils;
import com.tm.netprobe.SampleBuffer;
import com.tm.netprobe.WebTestClient;
import com.tm.speedtest.netprobe.media.LiveMediaItem;
import com.tm.speedtest.netprobe.media.MediaItem;
import com.tm.v.d.router.RouterCache;
import com.tm.v.d.speedtest.SpeedTestServer;
import com.tm.v.d.speedtest.SpeedTestServerSelector;
import com.tm.v.query.HttpQueryResult;
import com.tm.v.query.QueryRequest;
import com.tm.v.query.QueryResult;
import com.tm.v.query.QueryResultBuilder;
import com.tm.v.query.UpnpQueryResult;
import com.tm.v.speedtest.ResultHistory;
import com.tm.v.speedtest.SpeedTestResult;
import com.tm.prefs.AppPrefs;
import com.tm.system.OperatorInfo;
import com.tm.common.DateUtil;
import com.tm.common.DnsServers;
import com.tm.common.Logger;
import com.tm.common.NetworkTypeRanker;
import com.tm.common.trace.TraceRecorder;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the speedtest state machine. Runs a sequence of test tasks (ping, download, upload,
 * web, video etc.), and then sends all gathered results to the server.
 * <p />
 * This is used for both automatic and manually started speedtests.
 */

public final class SpeedTestController implements Handler.Callback, QualityRequest.ResponseListener, CellInfoListener
{
    private static final String        TAG                     					= "RO.SpeedoMeter";
    /**
     * Accumulates the config header, every closed stage segment and the router responses for the
     * whole run. buildResultString puts it at the end of the report payload; resetState and
     * finishTest empty it.
     */
    private final StringBuilder        resultBuffer            					= new StringBuilder();
    private final TraceRecorder        traceRecorder;
    /**
     * Picks a server per task type. checkAndStart must call selectServers before any getter here
     * is relied on, because the default server's URL is validated right after that call.
     */
    private final SpeedTestServerSelector serverSelector;
    /** time stamp (unix epoch) of the speedtest start */
    private long                       testStartTime;
    private final Context              context;

    /**
     * Of the 128 slots, only index 0 is ever written, by message 402. recordSample reads it back
     * when the web download ends, and the start methods and finishTest clear the array.
     */
    private final SampleBuffer[]       samples;
    /**
     * Starts at -1 before any run, and resetState and startDownloadTest set it to 0. recordSample
     * sets it from the web timing, and it is returned unchanged when no start timestamp was
     * recorded.
     */
    private     int                    webLoadTime                					= -1;

    /**
     * Holds the number of the stage most recently started (2 to 6), or 0 after resetState.
     */
    private     int                    testStage;

    /**
     * Single ping figure that PingUtils.getPingValue derives from a successful ICMP response in
     * handleResponse.
     */
    private     int                    pingTrimmedDelay;
    /**
     * ICMP round-trip statistics, filled only when handleResponse sees no transfer error and no
     * cancellation.
     */
    private     int                    pingAvg                 					= -1;
    private     int                    pingMin                 					= -1;
    private     int                    pingMax                 					= -1;

    /**
     * HTTP ping statistics written by processSamples at the end of every HTTP ping stage, even
     * when a request failed.
     */
    private     int                    avgDelay                					= -1;
    private     int                    minDelay                					= -1;
    private     int                    maxDelay                					= -1;
    private     int                    trimmedDelay;

    /**
     * Number of samples slots in use. The web test uses it as a flag: 0 means message 402 must
     * still create the buffer, and recordSample does nothing with timings while it is 0.
     */
    private     int                    sampleCount;
    /**
     * Counts recordSample calls since startWebDownload reset it. Message 403 is processed only
     * while it is 0, so later end events of the same web test are dropped.
     */
    private     int                    eventCount              					= 0;
    /**
     * Last error of the current stage, taken from the collectors, from failing HTTP ping requests
     * or from messages 501 to 509. finishTest uses a non-zero value to hold back transmission.
     */
    private     int                    errorCode;
    /**
     * Set by processDownloadResult to 0 on non-mobile data and 1 on mobile data. handleFeedback
     * uses it to choose the "w" or "m" column, so it stays 0 (the "w" column) when no download ran
     * after resetState.
     */
    private     int                    connectionType          					= -1;
    private     long                   startTime;
    /**
     * Download and upload figures read from the server feedback in handleFeedback. They are not
     * the measured values.
     */
    private     int                    downloadKbps;
    private     int                    uploadKbps;
    /**
     * Measured results. resetState and startDownloadTest set the main values to 0 and the averages
     * and B50 values to -1 before the collectors overwrite them.
     */
    private     int                    downloadResult          					= -1;
    private     int                    uploadResult            					= -1;
    private     int                    downloadAvg             					= -1;
    private     int                    downloadB50             					= -1;
    private     int                    downloadB60             					= -1;
    private     int                    uploadAvg               					= -1;
    private     int                    uploadB50               					= -1;
    private     int                    uploadB60               					= -1;
    private     boolean                cancelled;
    /**
     * Cached router type for the current Wi-Fi BSSID, read by checkFritzBox and checkEasyBox. The
     * result handlers compare it against UNKNOWN to decide whether to learn a new type.
     */
    private     RouterCache.RouterType routerType              					= RouterCache.RouterType.UNKNOWN;
    private     WifiInfo               wifiInfo                					= null;
    /**
     * Traffic counters play two roles. startWebDownload stores baseline readings here, and
     * recordSample replaces each with the difference since that baseline, so the values are byte
     * deltas only after the web test ends.
     */
    private     int                    appUid;
    private     long                   uidRxBytes;
    private     long                   uidTxBytes;
    private     long                   mobileRxBytes;
    private     long                   mobileTxBytes;
    private     long                   totalRxBytes;
    private     long                   totalTxBytes;
    /**
     * The task and thread of the stage that is running now. cancel interrupts both, and every
     * stage start replaces them.
     */
    private     BaseTask               currentTask;
    private     Thread                 testThread;
    /**
     * Created with this object as callback, so every posted message arrives in handleMessage on
     * the thread whose Looper was current when the controller was built. Constructing the
     * controller on a thread without a Looper fails.
     */
    private final Handler              handler;
    /**
     * Guarded by synchronizing on the listener object itself. setListener and clearListener lock
     * the old instance, so a swap waits for an onProgress call that is already running on it.
     */
    private     ProgressListener       listener;
    private     JSONObject             feedback;
    private     LocationRequester       gpsLocator;
    /**
     * Created by startTest, or lazily by getResult. It is not cleared in finishTest, so it
     * survives into the next run until startTest replaces it.
     */
    private     SpeedTestResult        result;

    /**
     * Last parsed router query, from the UPnP or HTTP probe, exposed by getCurrentTest.
     */
    private     QueryResult            currentTest;
    private final TestConfig           config;
    /**
     * One NetworkSnapshot per executed stage plus the one resetState adds. finishTest passes the
     * list to NetworkTypeRanker.pickBestCell to pick the network info stored in the result.
     */
    private     List<NetworkSnapshot>  resultList                                  = new ArrayList<>();
    private     MediaPlayer            mediaPlayer;

    private     VideoTestTask          qualityTest                                 = null;

    /**
     * Created on first use and then reused across runs. Connection count and calculation method
     * therefore stay as they were when the first download or upload ran.
     */
    private     ThroughputCollector    downloadCollector;
    private     ThroughputCollector    uploadCollector;

    /**
     * lastErrorCode copies errorCode at the end of processSamples, and transferErrorCode holds the
     * ICMP ping error from handleResponse. Only startPingHttp zeroes both; finishTest reads both
     * to decide whether to skip transmission.
     */
    private int lastErrorCode;
    private int transferErrorCode;
    /**
     * Error text paired with errorCode or transferErrorCode. appendErrorLog and appendResponse
     * write it with all braces stripped.
     */
    String errorMessage;

    /**
     * Working buffer for the current stage's segment, with room for 8192 characters at first
     * (0x200 * 0x10). A stage start clears it and opens a tag; the matching result handler closes
     * it and copies it into resultBuffer.
     */
    private final StringBuilder        log                                         = new StringBuilder(0x200 * 0x10);

    /**
     * Built by handleBundle from message 2000 and read through getDisclaimer. It stays null until
     * such a message arrives.
     */
    private NotificationSettings               disclaimer;

    /**
     * Public switch checked in finishTest. With it false, the result is not stored in
     * ResultHistory, but the report is still sent.
     */
    public boolean speedTestEnabled                                       = true;

    /**
     * Latest data-capable signal, used by every environment snapshot and, for envPre and envPost,
     * posted as message 24 with its dBm value.
     */
    private CellSignal networkState;
    private String testId;
    private String testUrl;

    /**
     * Injects signal data, but only accept signals that report DATA capabilities.
     * @param signal signal
     */
    @Override
    public void onSignalStrengthChanged(CellSignal signal)
    {
        // A null signal or one without DATA support leaves the earlier value in place, so
        // snapshots may carry an older reading.
        if (signal != null && signal.supportsNetworkType(CellRecord.NetworkType.DATA))
            this.networkState = signal;
    }

    /**
     * Same as create with a fresh TraceRecorder. buildResultString adds its JSON only when that
     * recorder reports being enabled.
     */
    public static SpeedTestController createDefault(Context context, TestConfig config)
    {
        return new SpeedTestController(context, config, new TraceRecorder());
    }

    public static SpeedTestController create(Context context, TestConfig config, TraceRecorder recorder)
    {
        return new SpeedTestController(context, config, recorder);
    }

    /**
     * The handler binds to the calling thread's Looper here. The app uid is read once for the
     * per-uid traffic queries in the web test.
     */
    private SpeedTestController(Context context, TestConfig config, TraceRecorder traceRec)
    {
        this.context      = context;
        this.config       = config;
        this.handler      = new Handler(this);
        this.serverSelector = new SpeedTestServerSelector(this.config);
        this.samples      = new SampleBuffer[128];

        this.appUid       = context.getApplicationInfo().uid;
        this.traceRecorder = traceRec;
    }

    /**
     * Returns "" when the task type has no server mapping or the selector returns null for it.
     */
    public String getTaskUrl(SpeedTest.TaskType type) {
        var server = selectTaskServer(type);
        return server != null ? server.getUrl() : "";
    }

    public String getTaskHost(SpeedTest.TaskType type) {
        var server = selectTaskServer(type);
        // Same server lookup as getTaskUrl, but returns the server label instead of the URL.
        return server != null ? server.getLabel() : "";
    }

    private SpeedTestServer selectTaskServer(SpeedTest.TaskType type) {
        // Both ping task types share one server. Every type not listed yields null.
        return switch (type) {
            case DOWNLOAD -> serverSelector.getDownlinkServer();
            case UPLOAD -> serverSelector.getUplinkServer();
            case PING_HTTP, PING_ICMP -> serverSelector.getPingServer();
            case WEBSITE -> serverSelector.getWebsiteServer();
            default -> null;
        };
    }


    public String getTestId() {
        return testId;
    }

    /**
     * Builds an id of the form uid_userId_datetime_mobileCount_wifiCount_isWifi, and also updates
     * the stored per-day counters. For example, userId 123 on the third mobile test of the day
     * with no Wi-Fi tests gives "..._00000000000123_<datetime>_0003_0000_0".
     */
    private void buildTestId() {
        String uid = "android";

        SimpleDateFormat dtFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        String datetime = dtFormat.format(new Date(testStartTime));

        // ID according to app settings
        long userId = 0;
        if (TMCoreMediator.isUserTrackingEnabled()) {
            try {
                String imsi = ServiceRegistry.getDataSim().getSubscriberId();
                // Only the first 14 characters are kept so the number fits the 14-digit field. A
                // null or non-numeric value makes parseLong throw, the catch swallows it, and
                // userId stays 0.
                if (imsi != null && imsi.length() > 14) {
                    imsi = imsi.substring(0, 14);
                }
                userId = Long.parseLong(imsi);
            } catch (Exception ignored) {
            }
        } else if (AppPrefs.getRandomIdAsLong() != null) {
            // The remainder keeps at most 14 digits for the %014d field. Java's remainder keeps
            // the sign, so a negative random id stays negative.
            userId = AppPrefs.getRandomIdAsLong() % 100000000000000L;
        }

        // GPRS or Wifi network?
        boolean isWifi = !NetworkUtil.isMobileData(false);

        // How much tests have been run today?
        int wifiCount = 0;
        int mobileCount = 0;
        // The current test counts as one for its own network type before the earlier counts of the
        // same day are added.
        if (isWifi) {
            wifiCount = 1;
        } else {
            mobileCount = 1;
        }
        // Both timestamps are reduced to the start of their day. When they match, the stored
        // counts continue; otherwise they restart from this test. For example, stored counts of 2
        // Wi-Fi and 5 mobile, with this test on Wi-Fi, give wifiCount 3 and mobileCount 5.
        long today = DateUtil.startOfDay(AppPrefs.getSpeedtestTimestamp());
        long todayNow = DateUtil.startOfDay(testStartTime);
        if (today == todayNow) { // add the tests already run on the same day
            wifiCount += AppPrefs.getSpeedtestNumWifi();
            mobileCount += AppPrefs.getSpeedtestNumMobile();
        }

        this.testId = String.format(Locale.US, "%s_%014d_%s_%04d_%04d_%d", uid, userId, datetime, mobileCount, wifiCount, isWifi ? 1 : 0);

        // Remember today's test counts
        AppPrefs.setSpeedtestNumWifi(wifiCount);
        AppPrefs.setSpeedtestNumMobile(mobileCount);
        AppPrefs.setSpeedtestTimestamp(testStartTime);
    }


    /**
     * Sets the user interface which shows what this controller is doing.
     *
     * @param listener controller observer
     */
    public void setListener(ProgressListener listener)
    {
        // When a listener is already set, the swap happens under the old listener's lock, which
        // handleMessage also holds while calling onProgress.
        if (this.listener == null)
            this.listener = listener;
        else
            synchronized (this.listener)
              {
                  this.listener = listener;
              }
    }

    /**
     * Removes the listener.
     */
    public void clearListener()
    {
        // A null listener needs no lock. Otherwise the reference is cleared under the lock of the
        // instance being removed.
        if (this.listener == null)
            return;
        synchronized (this.listener)
          {
              this.listener = null;
          }
    }

    /**
     * remove all scheduled messages
     */
    public void cancelPendingMessages()
    {
        // Drops every queued message and runnable, including the repeating 500 ms message 303 tick
        // and any stage results not yet handled.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Returns the time the current test stage was started. The value is in milliseconds relative
     * to the Posix Unix epoch (start of January 1970).
     *
     * @return milliseconds taken from the system clock at the start of the current stage.
     */
    public long getStartTime()
    {
        // Reset at each stage start and in finishQualityTest, so it measures the current stage,
        // not the whole run.
        return startTime;
    }


    /**
     * Execute a specific part of the test sequence. If a stage is disabled, the next stage is
     * executed instead.
     *
     * @param stage to execute
     */
    public void runStage(int stage)
    {
        // When a stage is disabled or cooled down, it chains to its fallback: 1 to 2, 2 to 3, 3 to
        // 4, 4 to 6, 6 to 5, 5 to 8, and 8 to 10. Stage 10 ends the run. Each stage that does run
        // first adds a network snapshot. Numbers without a case, such as 7, do nothing.
        switch (stage)
        {
            case 0:
                // Stage 0 starts the ConfigFetchTask on its own thread, which reports through the
                // handler, and restarts the traffic monitor.
                startTaskThread();
                TMCoreMediator.getInstance().restartTrafficMonitor();
                break;
            case 1:
                // The Wi-Fi warm-up is tied to the ICMP ping flag, not to a separate setting.
                if (config.isPingEnabled())
                    startWifiCheck();
                else
                    runStage(2);
                break;
            case 2:
                if (config.isDownloadEnabled())
                {
                    addResultEntry();
                    startDownloadTest();
                }
                else
                    runStage(3);
                break;
            case 3:
                // Upload, ICMP ping, HTTP ping, web and video stages also need isStageAllowed to
                // pass for their configured minimum download speed.
                if (config.isUploadEnabled() && this.isStageAllowed(config.getUploadMin()))
                {
                    addResultEntry();
                    startUploadTest();
                }
                else
                    runStage(4);
                break;
            case 4:
                if (config.isPingEnabled() && this.isStageAllowed(config.getPingMin()))
                {
                    addResultEntry();
                    startPingIcmp();
                }
                else
                    runStage(6);
                break;
            case 5:
                if (config.isWebDownloadEnabled() && this.isStageAllowed(config.getWebMin()))
                {
                    addResultEntry();
                    startWebDownload();
                }
                else
                    runStage(8);
                break;
            case 6:
                if (config.isPingHttpEnabled() && this.isStageAllowed(config.getPingMin()))
                {
                    addResultEntry();
                    startPingHttp();
                }
                else
                    runStage(5);
                break;
            case 8:
                if (config.isQualityTestEnabled() && this.isStageAllowed(config.getVideoMin()))
                    {
                        addResultEntry();
                        startQualityTest();
                    }
                    else
                        runStage(10);
                break;
            case 9:
                // This path runs checkAndStart only when isStartAllowed is false, whereas message
                // 1000 runs it only when it is true.
                if (!config.isStartAllowed())
                    checkAndStart();
                break;
            case 10:
                // Without location feedback, the run ends at once through abortTest(false), which
                // posts message 1 with reason -1. The handler field is final and always set, so
                // the null check always passes.
                if (config.isLocationEnabled())
                    requestLocation();
                else
                    if (handler != null)
                        this.abortTest(false);
                break;
            default:
                break;
        }
    }

    private void addResultEntry()
    {
        // The snapshot records whether Wi-Fi is active at the moment the stage starts.
        resultList.add(NetworkSnapshot.create(isWifiConnected()));
    }

    /**
     * Cancel the current speedtest invocation. The current test stage will end as soon as
     * possible, all other pending stages are canceled.
     */
    public void cancel()
    {
        // Only the flag, the interrupts and the stops happen here. The handler paths that check
        // cancelled then call abortTest, which posts message 1 and so reaches finishTest.
        Logger.logDebug(TAG, "Test sequence is being cancelled.");
        cancelled = true;
        // The task and thread are interrupted only while the thread is alive. A finished thread's
        // reference stays in place until the next stage replaces it.
        if ((testThread != null) && testThread.isAlive())
        {
            testThread.interrupt();
            if (currentTask != null)
            {
                currentTask.interrupt();
                currentTask = null;
            }
            testThread = null;
        }
        // Collectors and the video test are stopped whether or not a task thread was running,
        // since they do not run on testThread.
        if (downloadCollector != null)
            downloadCollector.stop();
        if (uploadCollector != null)
            uploadCollector.stop();
        if (qualityTest != null)
            qualityTest.cancel();
    }

    private void resetState()
    {
        // Clearing the queue first means messages posted before the new run, such as 1002 or 1003,
        // are never delivered. The ping, delay and web fields restart at 0, while the averages and
        // B50 values restart at -1.
        handler.removeCallbacksAndMessages(null);
        testStage            = 0;
        sampleCount          = 0;
        errorCode            = 0;
        downloadResult       = 0;
        uploadResult         = 0;
        pingAvg              = 0;
        pingMin              = 0;
        pingMax              = 0;
        avgDelay             = 0;
        minDelay             = 0;
        maxDelay             = 0;
        webLoadTime             = 0;
        connectionType       = 0;
        downloadAvg          = -1;
        downloadB50          = -1;
        uploadAvg            = -1;
        uploadB50            = -1;
        sampleCount          = 0;
        errorCode            = 0;
        feedback             = new JSONObject();
        Arrays.fill(samples, null);
        resultBuffer.setLength(0);
        resultList.clear();
        // The list is never empty once a run has started, which finishTest relies on when choosing
        // network info.
        addResultEntry();
    }

    /**
     * Writes the header segment. The stage flags appear as 1 or 0 in the order download, upload,
     * ping, HTTP ping, web, video, location. For example, a config enabling only download and
     * upload writes cfg{key#1#1#0#0#0#0#0}.
     */
    private void buildConfigLog() {
        resultBuffer.append("SpeedTestConfig{");
        resultBuffer.append("stType{").append(config.getType()).append("}");
        // The counters are read after buildTestId stored them, so they already include this test.
        resultBuffer.append("stCounter{").append(AppPrefs.getSpeedtestNumMobile()).append("#").append(AppPrefs.getSpeedtestNumWifi()).append("}");
        resultBuffer.append("uid{").append(testId).append("}");
        resultBuffer.append("host{").append(this.serverSelector.getDefaultServer().getUrl()).append("}");
        resultBuffer.append("hostIso{").append(this.serverSelector.getDefaultServer().getLabel()).append("}");

        resultBuffer.append("cfg{").append(config.getConfigKey()).append("#");
        resultBuffer.append(config.isDownloadEnabled()?1:0).append("#");
        resultBuffer.append(config.isUploadEnabled()?1:0).append("#");
        resultBuffer.append(config.isPingEnabled()?1:0).append("#");
        resultBuffer.append(config.isPingHttpEnabled()?1:0).append("#");
        resultBuffer.append(config.isWebDownloadEnabled()?1:0).append("#");
        resultBuffer.append(config.isQualityTestEnabled()?1:0).append("#");
        resultBuffer.append(config.isLocationEnabled()?1:0);
        resultBuffer.append("}");
        resultBuffer.append("}");
    }

    /**
     * Starts the first task of the test sequence in its own thread.
     */
    private void startTaskThread()
    {
        // ConfigFetchTask receives the handler and reports back through it. Nothing here waits for
        // the thread.
        currentTask = new ConfigFetchTask(handler);
        testThread  = new Thread(currentTask);
        testThread.start();
    }

    /**
     * Starts the test by logging basics to the sequence stack.
     */
    private void startTest()
    {
        // The start time is taken before buildTestId, which formats it into the id and stores it
        // as the day marker for the counters.
        testStartTime = SystemInfo.getCurrentTimeMillis();
        result        = new SpeedTestResult(testStartTime);
        result.setTimestamp(testStartTime);
        result.setCalculationMethod(ThroughputCalculationMethod.fromInteger(config.getCalculationMethod()));

        buildTestId();

        // Request new location at start of test
        FeatureFlags configuration = TMCoreMediator.getConfiguration();
        // GPS and network location updates are requested only for the "automatic" type. A
        // configuration without GPS stops and drops any earlier locator.
        if (config.getType().equals("automatic"))
        {
            // Start GPS requesting
            if (configuration.isLocationGps())
            {
                if (gpsLocator == null)
                    gpsLocator = new LocationRequester(context);
                gpsLocator.requestProviderUpdates("gps");
            }
            else
            {
                if (gpsLocator != null)
                    gpsLocator.stopUpdates();
                gpsLocator = null;
            }
            // Get network location update
            CellLocation.requestLocationUpdate();
        }

        // Request for measurement scheduling
        if (configuration.hasSpeedtestMode())
            TMCoreMediator.getInstance().scheduleMeasurement(configuration.getSpeedtestMode());

        // resetState must run after buildTestId but before buildConfigLog, because it empties
        // resultBuffer and the pending message queue. Message 0 is posted only afterwards so it
        // survives that clearing and reaches the listener with value 0.
        this.resetState();
        this.buildConfigLog();
        handler.sendEmptyMessage(0);
    }

    /**
     * Download test.
     */
    private void startDownloadTest()
    {
        // Starting a download clears cancelled and zeroes all earlier results again, so a cancel
        // that happened before this stage no longer counts.
        this.cancelled    = false;
        this.testStage    = 2;
        this.downloadResult = 0;
        this.uploadResult = 0;
        this.pingAvg      = 0;
        this.pingMin      = 0;
        this.pingMax      = 0;
        this.avgDelay     = 0;
        this.minDelay     = 0;
        this.maxDelay     = 0;
        this.webLoadTime     = 0;
        this.connectionType = 0;
        this.downloadB50 = -1;
        this.downloadAvg = -1;
        this.uploadB50   = -1;
        this.uploadAvg   = -1;
        // The URL is chosen by the current network type, so a network change between stages
        // changes the download path.
        String url = this.buildDownloadUrl();
        sampleCount       = 0;
        errorCode         = 0;
        feedback           = new JSONObject();
        Arrays.fill(samples, null);

        log.setLength(0);
        // Opens the download segment. It stays open until processDownloadResult appends the
        // closing brace.
        log.append("SpeedTestDL{");
        log.append("v{3}");
        this.appendSpeedTestCounter();
        // HeaderFetchTask receives the shared log builder for this URL.
        this.startLogTask(url);

        log.append("tputcalc{" + config.getCalculationMethod() + "}");

        startTime = SystemInfo.getCurrentTimeMillis();

        if (downloadCollector == null)
        {
            downloadCollector = new ThroughputCollector(handler, config.getDownloadConnections(), ThroughputCalculationMethod.fromInteger(config.getCalculationMethod()),  true);
        }

        // Two snapshots are written back to back. Only the "envPre" one also posts message 24 with
        // the current dBm.
        this.appendEnvLog("envInit");
        this.appendEnvLog("envPre");

        // The byte limit uses the same Wi-Fi, 4G, other order as the URL.
        downloadCollector.startDownload(url, this.getDownloadMaxBytes());
    }

    private void startLogTask(String url) {
        new HeaderFetchTask(url, log).execute();
    }

    /**
     * Checks if there is network connectivity and if a speed test can be run.
     */
    private void checkAndStart()
    {
        // Servers are selected again before every start, so a changed configuration takes effect
        // here.
        this.serverSelector.selectServers();
        boolean serverValid = this.serverSelector.hasServerUrl(this.serverSelector.getDefaultServer());
        boolean isAllowed   = this.isNetworkAllowed();

        // On failure, message 1002 (no usable server) and/or 1003 (network not allowed) are
        // queued. They are delivered after finishTest returns, since finishTest removes only
        // message 1. finishTest sends a report only when a result object already exists.
        if (serverValid && isAllowed)
            this.startTest();
        else {
            if (!serverValid) {
                this.handler.sendEmptyMessage(1002);
            }
            if (!isAllowed) {
                this.handler.sendEmptyMessage(1003);
            }
            this.finishTest();
        }
    }

    /**
     * A missing config or a disabled check always allows the test. Otherwise only mobile data
     * while roaming is refused; for example, mobile and roaming with the check enabled gives
     * false.
     */
    private boolean isNetworkAllowed() {
        return (this.config == null) || this.config.isNetworkCheckDisabled() ||
               (!NetworkUtil.isMobileConnected() || !NetworkUtil.isRoaming());
    }

    /**
     * Upload test.
     */
    private void startUploadTest()
    {
        // Unlike the download stage, this does not clear cancelled or the other results. It keeps
        // the download figures that the later stages and the cool-down rely on.
        this.testStage    = 3;
        uploadResult      = 0;
        sampleCount       = 0;
        Arrays.fill(samples, null);

        log.setLength(0);
        // Opens the upload segment, which processUploadResult closes.
        log.append("SpeedTestUL{");
        log.append("v{3}");

        log.append("tputcalc{" + config.getCalculationMethod() + "}");

        startTime = SystemInfo.getCurrentTimeMillis();

        if (uploadCollector == null)
        {
            uploadCollector = new ThroughputCollector(handler, config.getUploadConnections(), ThroughputCalculationMethod.fromInteger(config.getCalculationMethod()), false);
        }

        this.appendEnvLog("envInit");
        this.appendEnvLog("envPre");

        // Upload posts to the bare uplink URL, with no path added per network type.
        uploadCollector.startUpload(this.serverSelector.getUplinkServer().getUrl(), this.getUploadMaxBytes());
    }

    /**
     * Ping over ICMP Task.
     */
    private void startPingIcmp()
    {
        // The host is taken from the ping server URL. The message 304 handler later compares the
        // response host with this same value to tell this ping apart from the gateway ping.
        log.setLength(0);
        testStage      = 4;
        pingAvg        = 0;
        pingMin        = 0;
        pingMax        = 0;
        pingTrimmedDelay     = 0;
        sampleCount    = 0;
        Arrays.fill(samples, null);
        String host = PingUtils.extractHost(this.serverSelector.getPingServer().getUrl());
        currentTask = new PingTask(handler, host, PingTask.PingTarget.ICMP_URL, config);
        testThread  = new Thread(currentTask);
        startTime   = SystemInfo.getCurrentTimeMillis();
        log.setLength(0);
        log.append("PingICMP{");
        log.append("v{3}");
        log.append("url{");
        log.append(host);
        log.append("}");
        // Records the command line as "ping <options> <host>", so the log shows the exact options
        // from the config.
        log.append("cmd{");
        log.append("ping");
        log.append(" ");
        log.append(config.getPingOptions());
        log.append(" ");
        log.append(host);
        log.append("}");
        log.append("dt{");
        log.append(DateUtil.formatTimestamp(startTime));
        log.append("}");
        this.appendEnvLog("envPre");
        testThread.start();
    }

    /**
     * Warmup task for Wifi.
     */
    private void startWifiCheck()
    {
        // getResult creates a result when none exists, so the stages that follow always have one
        // to write into.
        result = getResult();
        result.setTimestamp(testStartTime);

        // Only Wi-Fi gets a warm-up download against the default server. Otherwise message 320 is
        // posted at once; it has no case of its own, so it reaches the listener with value 0.
        if (isWifiConnected())
        {
            currentTask = new WarmupDownloadTask(handler, this.serverSelector.getDefaultServer().getUrl());
            testThread  = new Thread(currentTask);
            testThread.start();
        }
        else
        {
            handler.obtainMessage(320, null).sendToTarget();
        }
    }

    /**
     * Runs after a successful ICMP ping while on Wi-Fi. Its response also arrives as message 304,
     * but the host does not match the ping server, which routes it to appendResponse and the
     * router probes.
     */
    private void startPingGateway()
    {
        String gateway = NetworkUtil.getGatewayAddress();
        currentTask = new PingTask(handler, gateway, PingTask.PingTarget.ICMP_GATEWAY, config);
        testThread  = new Thread(currentTask);

        startTime = SystemInfo.getCurrentTimeMillis();
        log.setLength(0);
        log.append("PingGW{");
        log.append("v{3}");
        log.append("url{");
        log.append(gateway);
        log.append("}");
        log.append("cmd{");
        log.append("ping");
        log.append(" ");
        log.append(config.getPingOptions());
        log.append(" ");
        log.append(gateway);
        log.append("}");
        log.append("dt{");
        log.append(DateUtil.formatTimestamp(startTime));
        log.append("}");

        this.appendEnvLog("envPre");
        testThread.start();
    }

    /**
     * Send socket query to FritzBox.
     *
     * @return false: this is not a FritzBox
     */
    private boolean checkFritzBox()
    {
        // A probe starts when the BSSID's cached type is UNKNOWN and router probing is enabled, or
        // when the type is already FRITZBOX, following the && before || grouping. Returning true
        // means a task was started, and the caller returns without notifying the listener.
        wifiInfo = ServiceRegistry.getWifiApi().getConnectionInfo();
        if (wifiInfo != null)
        {
            String bssid = wifiInfo.getBSSID();
            routerType = RouterCache.getInstance().getRouterType(bssid);
            if ((routerType == RouterCache.RouterType.UNKNOWN) && (config.isRouterProbeEnabled())
                    || (routerType == RouterCache.RouterType.FRITZBOX))
            {
                String gateway = NetworkUtil.getGatewayAddress();
                currentTask = new SocketFetchTask(handler, gateway);
                testThread = new Thread(currentTask);
                testThread.start();
                return true;
            }
        }
        return false;
    }

    /**
     * The raw response is Base64-encoded without line breaks, using the platform default charset,
     * so the braces in it cannot break the segment format. An empty or null response adds no UPnP
     * entry but is still passed to the parser.
     */
    private void handleFritzBoxResult(String fbxResult)
    {
        if ((resultBuffer != null) && (fbxResult != null) && (fbxResult.length() > 0))
        {
            String response = android.util.Base64.encodeToString(fbxResult.getBytes(),
                    android.util.Base64.NO_WRAP);
            resultBuffer.append("UPnP{").append(response).append("}");
        }

        currentTest = new UpnpQueryResult(wifiInfo);
        boolean ib  = currentTest.parseResponse(fbxResult);
        if ((result != null) && ib)
        {
            result.setQueryResult(currentTest);
        }

        // Only a successful parse for a BSSID of unknown type is cached as FRITZBOX. A failed
        // parse leaves it UNKNOWN, so checkEasyBox can still probe the same router.
        if ((wifiInfo != null) && ib && (routerType == RouterCache.RouterType.UNKNOWN))
        {
            RouterCache.getInstance().addRouter(wifiInfo.getBSSID(), RouterCache.RouterType.FRITZBOX);
        }
    }

    /**
     * Send http query to EasyBox.
     *
     * @return false: not an EasyBox
     */
    private boolean checkEasyBox()
    {
        // Same selection rule as checkFritzBox, but for the EASYBOX type, with a DataFetchTask run
        // against the gateway.
        wifiInfo = ServiceRegistry.getWifiApi().getConnectionInfo();
        if (wifiInfo != null)
        {
            String bssid = wifiInfo.getBSSID();
            routerType = RouterCache.getInstance().getRouterType(bssid);
            if ((routerType == RouterCache.RouterType.UNKNOWN) && (config.isRouterProbeEnabled())
                    || (routerType == RouterCache.RouterType.EASYBOX))
            {
                String gateway = NetworkUtil.getGatewayAddress();
                currentTask = new DataFetchTask(handler, gateway);
                testThread = new Thread(currentTask);
                testThread.start();
                return true;
            }
        }
        return false;
    }

    private void handleEasyBoxResult(String easyBoxResult)
    {
        if ((resultBuffer != null) && (easyBoxResult != null) && (easyBoxResult.length() > 0))
        {
            String response = android.util.Base64.encodeToString(easyBoxResult.getBytes(),
                    android.util.Base64.NO_WRAP);
            resultBuffer.append("IADHttp{").append(response).append("}");
        }

        currentTest = new HttpQueryResult(wifiInfo);
        boolean ib  = currentTest.parseResponse(easyBoxResult);
        if ((result != null) && ib)
        {
            result.setQueryResult(currentTest);
        }

        // A failed parse on an UNKNOWN router is cached as NOT_SUPPORTED. Neither check ever
        // probes that BSSID again, since both need UNKNOWN or their own type.
        if (wifiInfo != null)
        {
            if (ib && (routerType == RouterCache.RouterType.UNKNOWN))
            {
                RouterCache.getInstance().addRouter(wifiInfo.getBSSID(), RouterCache.RouterType.EASYBOX);
            }
            else if (!ib && (routerType == RouterCache.RouterType.UNKNOWN))
            {
                RouterCache.getInstance().addRouter(wifiInfo.getBSSID(), RouterCache.RouterType.NOT_SUPPORTED);
            }
        }
    }

    private void startPingHttp()
    {
        // Also zeroes lastErrorCode and transferErrorCode, so finishTest judges errors mainly from
        // this stage onward.
        testStage         = 6;
        avgDelay          = 0;
        minDelay          = 0;
        maxDelay          = 0;
        trimmedDelay      = 0;
        lastErrorCode     = 0;
        transferErrorCode = 0;
        sampleCount       = 0;
        Arrays.fill(samples, null);

        final String url = PingUtils.appendTestPath(this.serverSelector.getPingServer().getUrl());
        // SampleTask is asked for 5 requests, the count for which processSamples computes the
        // trimmed mean. The results come back as message 312.
        currentTask = new SampleTask(handler, url, 5);
        testThread  = new Thread(currentTask);
        startTime   = SystemInfo.getCurrentTimeMillis();
        log.setLength(0);
        log.append("PingHTTP{");
        log.append("v{3}");
        log.append("url{");
        log.append(url);
        log.append("}");
        log.append("dt{");
        log.append(DateUtil.formatTimestamp(startTime));
        log.append("}");
        this.appendEnvLog("envPre");
        testThread.start();
    }


    /**
     * Creates a web test client that reports to this controller.
     *
     * @return web test client
     */
    public WebTestClient createSessionMonitor()
    {
        return new WebTestClient(handler);
    }

    private void startWebDownload()
    {
        // Reset eventCount so that the first message 403 of this web test is processed.
        testStage      = 5;
        sampleCount    = 0;
        eventCount     = 0;
        Arrays.fill(samples, null);

        startTime = SystemInfo.getCurrentTimeMillis();
        log.setLength(0);
        // Without a result object the method writes nothing at all. Any later recordSample then
        // appends envPost and error data to an empty log.
        if (result != null)
        {
            log.append("WebDownload{");
            log.append("v{1}");
            log.append("dt{");
            log.append(DateUtil.formatTimestamp(startTime));
            log.append("}");
            this.appendEnvLog("envPre");
            log.append("skipped{");
            // When skipped, the segment is closed and stored at once. Otherwise it stays open
            // until recordSample finishes it.
            boolean skipped = !this.hasAcceptableSpeed();
            log.append(skipped);
            log.append("}");
            if (skipped)
            {
                log.append("}");
                resultBuffer.append(log.toString());
            }
            else
            {

                // Baseline readings taken just before the page load. recordSample subtracts them
                // to get the bytes the web test used. This method only prepares the test; it
                // starts no task thread.
                long currentTime = SystemInfo.getCurrentTimeMillis();
                uidRxBytes    = TrafficCounter.getRxBytes(this.appUid, currentTime);
                uidTxBytes    = TrafficCounter.getTxBytes(this.appUid, currentTime);
                mobileRxBytes = TrafficStats.getMobileRxBytes();
                mobileTxBytes = TrafficStats.getMobileTxBytes();
                totalRxBytes  = TrafficStats.getTotalRxBytes();
                totalTxBytes  = TrafficStats.getTotalTxBytes();
                testUrl = this.buildTestUrl();
                result.setWebsiteUrl(testUrl);
            }
        }
    }

    public Location getLocation()
    {
        // Starts from the mediator's last location. A GPS fix replaces it only when
        // LocationUtil.isBetterLocation prefers it.
        Location location = TMCoreMediator.getLastLocation();
        if (gpsLocator != null)
        {
            Location gpsLoc = gpsLocator.getLastLocation();
            if (LocationUtil.isBetterLocation(gpsLoc, location))
            {
                location = gpsLoc;
            }
        }

        return location;
    }

    /**
     * add location
     *
     * @return location for speedtest, or null if none is known or it is too old
     */
    public Location getValidLocation()
    {
        Location location = getLocation();
        // Fixes older than 300 seconds are dropped; for example, a fix 301 s old gives null and
        // one 300 s old is returned.
        if ((location == null) || (LocationUtil.getLocationAgeSeconds(location) > 300L))
        {
            return null;
        }
        else
        {
            return location;
        }
    }


    /**
     * Runs only from message 1. It reports the end to the mediator, stops GPS, sends the report
     * when a result exists, and then clears the per-run buffers and flags.
     */
    private void finishTest()
    {
        TMCoreMediator.getInstance().onSpeedTestFinished();

        // Remove GPS listeners
        if (gpsLocator != null)
            gpsLocator.stopUpdates();


        if (this.result != null)
        {
            Location location = this.getValidLocation();
            if (location != null)
            {
                this.result.setLatitude(location.getLatitude());
                this.result.setLongitude(location.getLongitude());
            }

            Refresher.refresh();

            // History is saved only when result upload is enabled and speedTestEnabled is true.
            // The stage flags are copied so the saved entry shows which stages were configured.
            if (config.isResultUploadEnabled() && speedTestEnabled)
            {
                this.result.setNetworkInfo(NetworkTypeRanker.pickBestCell(resultList));
                this.result.setDownloadEnabled(config.isDownloadEnabled());
                this.result.setUploadEnabled(config.isUploadEnabled());
                this.result.setPingHttpEnabled(config.isPingHttpEnabled());
                this.result.setPingEnabled(config.isPingEnabled());
                this.result.setWebDownloadEnabled(config.isWebDownloadEnabled());
                this.result.setQualityTestEnabled(config.isQualityTestEnabled());
                ResultHistory.save(result);
            }
            ReportConfig reportConfig = new ReportConfig().asSpeedTest();
            if (config.getType().equals("automatic"))
            {
                reportConfig.setType(ReportConfig.ReportType.AUTOSPEEDTEST);
            }
            // For a cancelled run the skip flag is left unset, so cancelled runs go out at once
            // whatever their error codes.
            if (!cancelled)
            {
                // A run that was not cancelled but had any ping, transfer or stage error is not
                // sent now: it is stored and goes out after the next successful transmission.
                if ((errorCode != 0) || (transferErrorCode != 0) || (lastErrorCode != 0))
                {
                    reportConfig.setSkipTransmission(true);
                }
            }
            // The full result text travels as the report's payload.
            reportConfig.setPayload(this.buildResultString());
            NetworkSender.sendInBackground(reportConfig);
        }

        log.setLength(0);
        resultBuffer.setLength(0);
        cancelled      = false;
        errorCode      = 0;
        sampleCount    = 0;
        Arrays.fill(samples, null);
        Logger.logDebug(TAG, "Test sequence has been finished.");
        // Removes further queued message 1 entries so that repeated cancel or abort posts do not
        // finish the run twice.
        handler.removeMessages(1);
    }

    private String buildResultString()
    {
        // For a SpeedTestConfig, device info is appended at the end of resultBuffer itself. The
        // payload therefore ends with it.
        if (config instanceof SpeedTestConfig)
        {
            TraceMonitor session = TMCoreMediator.getSession();
            if (session != null)
                session.getDeviceInfo().appendTo(this.resultBuffer);
        }

        // Payload order: session trace, then trace-recorder JSON when enabled, then resultBuffer
        // (config header, stage segments, optional device info). Initial capacity is 50,000
        // characters.
        StringBuilder resultBuilder = new StringBuilder(50_000);

        TraceMonitor session = TMCoreMediator.getSession();
        if (session != null)
            session.appendTrace(resultBuilder);

        if (traceRecorder.isEnabled())
        {
            JsonObject obj = new JsonObject();
            traceRecorder.appendTo(obj);
            resultBuilder.append(obj.toString());
        }

        return resultBuilder.append(resultBuffer).toString();
    }

    /**
     * Requests server feedback for the current location.
     */
    private void requestLocation()
    {
        Location location = this.getLocation();
        if (this.result != null)
        {
            // Latitude and longitude default to 0 when no location is known, and the request is
            // still sent.
            double lat = 0;
            double lng = 0;
            if (location != null)
            {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }

            // This controller is the response listener. onSuccess and onFailure both post message
            // 601, so handleFeedback always runs on the handler thread.
            QualityRequest request = new QualityRequest();
            request.requestSpeedTest(this, lat, lng, 2000);
        }
        else
        {
            // Without a result there is nothing to fill. An empty object still goes through
            // message 601, so message 602 is sent in every case.
            handler.obtainMessage(601, new JSONObject()).sendToTarget();
        }
    }

    private void handleFeedback(JSONObject jobject)
    {
        feedback = jobject;
        String tid;
        // The column matches the connection type of the download stage: "w" for 0, "m" for 1.
        if (connectionType == 0)
        {
            tid = "w";
        }
        else
        {
            tid = "m";
        }

        if ((feedback != null) && (feedback.length() > 0))
        {
            try
            {
                // getInt throws when "res" is missing, which skips every feedback entry. A
                // malformed entry also stops the loop, but fields set before it remain on the
                // result.
                feedback.getInt("res");
                JSONArray feedbackArray = feedback.getJSONArray("fbk");
                for (int i = 0; i < feedbackArray.length(); i++)
                {
                    JSONObject obj   = feedbackArray.getJSONObject(i);
                    String     value = obj.getString("t");
                    // Each entry's "t" value picks the field, and the number comes from the chosen
                    // column. For example, {"t":"d","w":12000.7} on Wi-Fi sets the feedback
                    // download to 12000, since the cast truncates.
                    if ("d".equals(value))
                    {
                        downloadKbps = (int) obj.getDouble(tid);
                        result.setFeedbackDownload(downloadKbps);
                    }
                    else if ("u".equals(value))
                    {
                        uploadKbps = (int) obj.getDouble(tid);
                        result.setFeedbackUpload(uploadKbps);
                    }
                    else if ("p".equals(value))
                    {
                        int count = (int) obj.getDouble(tid);
                        result.setFeedbackPing(count);
                    }
                    else if ("vl".equals(value))
                    {
                        int count = (int) obj.getDouble(tid);
                        result.setFeedbackVideoLoadTime(count);
                    }
                    else if ("vs".equals(value))
                    {
                        int count = (int) obj.getDouble(tid);
                        result.setFeedbackVideoStallTime(count);
                    }
                    else if ("vtp".equals(value))
                    {
                        long startup = obj.getLong(tid);
                        result.setFeedbackVideoThroughput(startup);
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        }

        // Message 602 is sent whether or not parsing succeeded, so the listener can go on after
        // the feedback stage.
        handler.sendEmptyMessage(602);
    }

    private boolean isWifiConnected()
    {
        // Any exception from the connectivity lookup, or no active network, counts as not Wi-Fi.
        try
        {
            NetworkInfo info = ServiceRegistry.getConnectivityProvider().getActiveNetworkInfo();
            if (info != null)
            {
                return ConnectivityManager.TYPE_WIFI == info.getType();
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    private boolean isCellular4G()
    {
        try
        {
            // Any exception while resolving the subtype counts as not 4G, so the "other" settings
            // apply.
            return NetworkTypeResolver.getNetworkClass(NetworkTypeResolver.getNetworkSubtype())
                    == NetworkTypeResolver.NetworkClass.CLASS_4G;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * return max size for download, depending on type of connection
     */
    private int getDownloadMaxBytes()
    {
        // Mebibytes become bytes through the factor 0x100000 (1,048,576). For example, 50 MB gives
        // 52,428,800. Configured values stay within int range only up to 2047 MB.
        if (isWifiConnected())
        {
            return config.getDownloadMaxMbWifi() * 0x100000;
        }
        else if (isCellular4G())
        {
            return config.getDownloadMaxMb4G() * 0x100000;
        }
        else
        {
            return config.getDownloadMaxMbOther() * 0x100000;
        }
    }

    private String buildDownloadUrl()
    {
        // The base URL comes from the downlink server, with a path appended that depends on the
        // network type.
        String url = this.serverSelector.getDownlinkServer().getUrl();

        if (isWifiConnected())
        {
            url += config.getDownloadPathWifi();
        } else if (isCellular4G()) {
            url += config.getDownloadPath4G();
        } else {
            url += config.getDownloadPathOther();
        }

        return url;
    }

    /**
     * return max size for upload, depending on type of connection
     *
     */
    private int getUploadMaxBytes()
    {
        // Same MB-to-bytes conversion and network order as the download limit, using the upload
        // settings.
        if (isWifiConnected())
        {
            return config.getUploadMaxMbWifi() * 0x100000;
        }
        else if (isCellular4G())
        {
            return config.getUploadMaxMb4G() * 0x100000;
        }
        else
        {
            return config.getUploadMaxMbOther() * 0x100000;
        }
    }

    private boolean hasAcceptableSpeed()
    {
        // Run the web test regardless of speed if the flag is set
        if (this.config.isSkipSampleCheck()) return true;

        if (result == null) return false;

        // Acceptable speed range to run the web test
        boolean acceptable = (result.getDownlinkThroughput() >= 0xC8) && (result.getUplinkThroughput() >= 0x64)
                && (result.getDownloadBytes() >= 0x25800) && (result.getUploadBytes() >= 0x12c00);
        return acceptable;
    }

    /**
     * @return url used in web test
     */
    public String getTestUrl()
    {
        // A cached URL from startWebDownload wins. Otherwise a fresh URL is built but not stored.
        if ((testUrl != null) && (testUrl.length() > 0)) return testUrl;

        return this.buildTestUrl();
    }

    /**
     * @return router query result of the current test
     */
    public QueryResult getCurrentTest()
    {
        return currentTest;
    }

    public void registerListener()
    {
        // Until this is called, onSignalStrengthChanged receives nothing from the network monitor,
        // networkState stays null and no message 24 is posted.
        TMCoreMediator.getInstance().getNetworkMonitor().addCellInfoListener(this);
    }

    public void unregisterListener()
    {
        TMCoreMediator.getInstance().getNetworkMonitor().removeCellInfoListener(this);
    }


    private String buildEnvLog(String tag)
    {
        // Video snapshots use their own 2048-character builder and the unnamed snapshot format,
        // because they are passed to the video task instead of being added to log.
        final StringBuilder envLogBuffer = new StringBuilder(2_048);
        appendEnvironment(tag, envLogBuffer, false);
        return envLogBuffer.toString();
    }

    private void appendEnvLog(String tag)
    {
        this.appendEnvironment(tag, this.log, true);
    }

    private void appendEnvironment(String tag, StringBuilder destination, boolean appendLog)
    {
        // Every snapshot first asks for a fresh cell location, so the next snapshot may see newer
        // data.
        CellLocation.requestLocationUpdate();

        if (appendLog)
            ReportBuilder.appendNamedSnapshot(destination, tag, testStartTime, networkState, this.getLocation());
        else
            ReportBuilder.appendSnapshot(destination, testStartTime, networkState, this.getLocation());

        // Only envPre and envPost, and only with a known signal, post message 24. handleMessage
        // forwards its dBm to the listener as INSTANT_MEASURE. envInit never posts it.
        if (("envPre".equals(tag) || "envPost".equals(tag)) && networkState != null && handler != null)
        {
            Message msg = new Message();
            msg.what = 24;
            msg.arg1 = networkState.getDbm();
            handler.sendMessage(msg);
        }
    }

    /**
     * Keeps its own daily counters, separate from those in buildTestId, and logs them as
     * speedtestCounter{mobile#wifi}. For example, stored counts of 2 and 1 on a mobile test give
     * speedtestCounter{3#1}.
     */
    private void appendSpeedTestCounter()
    {
        try
        {
            log.append("speedtestType{");

            try {
                log.append(config.getType());
            } catch (Exception e) {
                Logger.logException(TAG, e);
            }
            log.append("}");
        }
        catch (Exception e)
        {
            Logger.logException(TAG, e);
        }

        log.append("speedtestCounter{");
        try
        {

            Calendar today = Calendar.getInstance();
            today.setTimeInMillis(SystemInfo.getCurrentTimeMillis());
            int todayDay = today.get(Calendar.DAY_OF_MONTH);
            // The counts reset when the stored day of the month differs from today's day of the
            // month.
            if (AppPrefs.getSpeedtestDay() != todayDay)
            {
                AppPrefs.setSpeedtestCountMobile(0);
                AppPrefs.setSpeedtestCountWifi(0);
            }
            NetworkInfo info = ServiceRegistry.getConnectivityProvider().getActiveNetworkInfo();
            // Connections that are neither Wi-Fi nor mobile are not counted. A null network info
            // throws, gets logged, and the segment closes with whatever was written so far.
            if (info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                int cnt = AppPrefs.getSpeedtestCountWifi() + 1;
                AppPrefs.setSpeedtestCountWifi(cnt);
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                int cnt = AppPrefs.getSpeedtestCountMobile() + 1;
                AppPrefs.setSpeedtestCountMobile(cnt);
            }
            log.append(AppPrefs.getSpeedtestCountMobile()).append("#").append(AppPrefs.getSpeedtestCountWifi());
            AppPrefs.setSpeedtestDay(todayDay);
        }
        catch (Exception e)
        {
            Logger.logException(TAG, e);
        }
        log.append("}");
    }

    private void appendErrorLog()
    {
        // Cancellation always logs 500 in place of the stage's own code, and then no message is
        // added.
        if ((errorCode > 0) || cancelled)
        {
            log.append("errorCode{");
            if (cancelled)
            {
                log.append(500);
            }
            else
            {
                log.append(errorCode);
            }
            log.append("}");
            if (!cancelled && (errorMessage != null) && (errorMessage.length() > 0))
            {
                log.append("errorMsg{");
                // Braces are stripped so that the text cannot unbalance the segment format; for
                // example, "timeout {x}" becomes "timeout x".
                log.append(errorMessage.replace("{", "").replace("}", ""));
                log.append("}");
            }
        }
    }

    /**
     * build post log
     *
     * @param qresult info retrieved from webserver
     */
    private void appendResponse(QueryResultBuilder qresult)
    {
        // Closes the segment opened by startPingIcmp or startPingGateway. It takes the error code
        // from the response itself, not from errorCode, and then copies the segment into
        // resultBuffer.
        this.appendEnvLog("envPost");

        String output = qresult.getOutput();
        log.append("resp{");
        log.append(output);
        log.append("}");
        if ((qresult.getErrorCode() > 0) || cancelled)
        {
            log.append("errorCode{");
            if (cancelled)
            {
                log.append(500);
            }
            else
            {
                log.append(qresult.getErrorCode());
            }
            log.append("}");
            if (!cancelled && (errorMessage != null) && (errorMessage.length() > 0))
            {
                log.append("errorMsg{");
                log.append(errorMessage.replace("{", "").replace("}", ""));
                log.append("}");
            }
        }
        log.append("}");
        resultBuffer.append(log.toString());
    }

    private void handleResponse(QueryResultBuilder qresult)
    {
        // The transfer error is stored before the success check, so finishTest and the router
        // handlers see it even when no statistics were taken.
        transferErrorCode = qresult.getErrorCode();
        errorMessage      = qresult.getStatus();

        // On a transfer error or cancellation the ICMP segment is never added to resultBuffer. The
        // next stage start clears it.
        if (!cancelled && (transferErrorCode == 0))
        {
            if (result != null)
            {
                pingMin      = (int) qresult.getMinRtt();
                pingAvg      = (int) qresult.getLatency();
                pingMax      = (int) qresult.getMaxRtt();
                int jitter   = (int) qresult.getJitter();
                result.setIcmpPingMin(pingMin);
                result.setIcmpPingAvg(pingAvg);
                result.setIcmpPingMax(pingMax);
                result.setIcmpPingMdev(jitter);
            }

            pingTrimmedDelay = (int) PingUtils.getPingValue(qresult);

            appendResponse(qresult);
        }
    }

    /**
     * Reduces the HTTP ping requests to delay statistics, logs them into the open PingHTTP segment
     * and closes it. It returns the truncated mean, which message 312 passes on as
     * INSTANT_MEASURE.
     */
    private int processSamples(List<QueryRequest> netRequests)
    {
        int    minValue    = 0;
        int    trimmedMean    = 0;
        int    maxValue    = 0;
        int    mean        = 0;
        double stdDeviation = 0;
        int    total       = 0;

        final int count = netRequests.size();

        int[] values = new int[count];

        final List<String> requests = new ArrayList<>(count);
        final Set<InetAddress> dnsAddresses = new HashSet<>(count);

        int[]  lengths = new int[count];

        QueryRequest queryRequest;

        for (int i = 0; i < count; i++)
        {
            queryRequest = netRequests.get(i);
            requests.add(queryRequest.getRemoteIp());
            dnsAddresses.addAll(queryRequest.getDnsServers());

            int sample = queryRequest.getHandshakeMs();
            // Zero works as "unset" for the minimum. With samples 0 and 40 the minimum comes out
            // as 40, because the second sample overwrites the zero.
            if (minValue == 0)
            {
                minValue = sample;
            }

            minValue = Math.min(sample, minValue);
            maxValue = Math.max(sample, maxValue);

            // When several requests fail, the last failing request's code and message are kept.
            if (queryRequest.getErrorCode() > 0)
            {
                errorCode    = queryRequest.getErrorCode();
                errorMessage = queryRequest.getErrorMessage();
            }

            values[i] = sample;
            sample    = queryRequest.getContentLength();
            if (sample <= 0)
            {
                // Without a content length, the length falls back to bytes read minus header length.
                sample = (queryRequest.getBytesRead() - queryRequest.getHeaderLength());
            }

            lengths[i] = sample;

            total += values[i];
        }

        // The mean is truncated, and the standard deviation divides by count around that mean. For
        // example, samples 30, 50, 40, 90 and 35 give total 245, mean 49 and deviation
        // sqrt(2320/5) ≈ 21.54.
        if (count > 0)
        {
            mean = (int) (total / (double) count);
            double sum = 0;
            for (int j = 0; j < count; j++)
            {
                sum += (values[j] - mean) * (values[j] - mean);
            }

            stdDeviation = Math.sqrt(sum / count);

            // with five samples, the mean of the three lowest values is taken
            if (count == 5)
            {
                // For the same samples, the sorted values 30, 35, 40, 50, 90 lose the two largest,
                // so the trimmed mean is (245 - 140) / 3 = 35. Any count other than 5 leaves it 0.
                int sorted[] = new int[count];
                System.arraycopy(values, 0, sorted, 0, count);
                Arrays.sort(sorted);
                trimmedMean = (int) ((total - (sorted[3] + sorted[4])) / 3D);
            }
        }

        lastErrorCode = errorCode;

        int    lastErr = lastErrorCode;

        // The delay, length and connection details are logged only without an error or
        // cancellation. Remote IPs, DNS servers and error data are logged in every case.
        if (!cancelled && (lastErr == 0))
        {
            this.appendEnvLog("envPost");
            log.append("delay{");
            for (int i = 0; i < count; i++)
            {
                log.append(values[i]);
                log.append("#");
            }
            if (count > 0)
            {
                log.append(mean);
                log.append("#");
                log.append(String.format(Locale.US, "%.2f", stdDeviation));
            }
            log.append("}");

            if (count > 0)
            {
                log.append("len{");
                for (int i = 0; i < count; i++)
                {
                    log.append(lengths[i]);
                    log.append("#");
                }
                log.append("}");
            }

            for (int i = 0; i < count; i++)
            {
                log.append("conn{");
                queryRequest = netRequests.get(i);
                log.append(queryRequest.getSummary());
                log.append("}");
            }
        }

        this.appendRemoteIps(requests);
        DnsServers.appendDnsList(log, dnsAddresses);
        this.appendErrorLog();

        // Cleared after logging so that later stages do not inherit this error. lastErrorCode
        // still keeps it for finishTest.
        errorCode    = 0;
        errorMessage = "";

        log.append("}");
        resultBuffer.append(log.toString());
        if (cancelled)
        {
            this.abortTest(false);
        }

        // The statistics are stored and written to the result even when a request failed. A run
        // with no samples stores zeros.
        avgDelay   = mean;
        minDelay   = minValue;
        maxDelay   = maxValue;
        int deviation = (int) stdDeviation;

        trimmedDelay = trimmedMean;

        if (result != null)
        {
            result.setHttpPingAvg(avgDelay);
            result.setHttpPingMin(minDelay);
            result.setHttpPingMax(maxDelay);
            result.setHttpPingDeviation(deviation);
        }

        return mean;
    }

    private int processDownloadResult()
    {
        // Copies the collector's figures into the controller's fields. The main download value is
        // also stored in preferences with its timestamp, which isStageAllowed uses as the
        // cool-down reference.
        downloadResult = downloadCollector.getAverageSpeed();
        downloadAvg    = downloadCollector.getOverallSpeed();
        downloadB50    = downloadCollector.getSkipBest10Worst40Speed();
        downloadB60    = downloadCollector.getSkipBest10Worst30Speed();
        int downloadBytes = downloadCollector.getTotalBytes();
        errorCode      = downloadCollector.getFinishedCode();
        errorMessage   = downloadCollector.getLastError();

        if (result != null)
        {
            result.setDownlinkThroughput(downloadResult);
            result.setDownloadBytes(downloadBytes);

            AppPrefs.setLastStDl(downloadResult);
            AppPrefs.setLastStDlTimestamp(result.getTimestamp());

            // Records the connection type after the download, which later selects the feedback
            // column in handleFeedback.
            connectionType = !NetworkUtil.isMobileData(false) ? 0 : 1;

            this.appendEnvLog("envPost");

            log.append("maxDurationSec{").append(downloadCollector.getMaxDurationSeconds()).append("}");
            log.append("maxDataVolumeMB{").append(downloadCollector.getTotalMegabytes()).append("}");


            log.append("url{").append(downloadCollector.getBaseUrl()).append("}");
            this.appendRemoteIps(downloadCollector.getRemoteIps());
            DnsServers.appendDnsList(log, downloadCollector.getAddresses());
            appendIrqs(log, downloadCollector.getErrors());
            log.append("clientResultMain{").append(downloadResult).append("}");
            log.append("clientResultAvg{").append(downloadAvg).append("}");
            log.append("clientResultB50{").append(downloadB50).append("}");
            log.append("clientResultB60{").append(downloadB60).append("}");
            downloadCollector.writeReport(log);
            this.appendErrorLog();
        }

        // The segment is closed and stored even without a result object, so resultBuffer stays
        // balanced.
        log.append("}");
        resultBuffer.append(log.toString());

        // Because && binds tighter than ||, an error ends the run only when result sending is
        // enabled, while cancellation always ends it. For example, an error with sending disabled
        // lets the caller go on to the next stage.
        if ((errorCode > 0) && config.isSendResultEnabled() || cancelled)
        {
            this.abortTest(errorCode > 0);
        }

        return downloadResult;
    }

    private int processUploadResult()
    {
        // Same reduction as processDownloadResult, but nothing is saved to preferences, so the
        // cool-down looks only at downloads.
        uploadResult = uploadCollector.getAverageSpeed();
        uploadAvg    = uploadCollector.getOverallSpeed();
        uploadB50    = uploadCollector.getSkipBest10Worst40Speed();
        uploadB60    = uploadCollector.getSkipBest10Worst30Speed();
        int uploadBytes   = uploadCollector.getTotalBytes();

        errorCode    = uploadCollector.getFinishedCode();
        errorMessage = uploadCollector.getLastError();

        if (result != null)
        {
            result.setUplinkThroughput(uploadResult);
            result.setUploadBytes(uploadBytes);
            this.appendEnvLog("envPost");
            // The limit is computed again from the current network type. It is shown in kilobytes,
            // so a change of network during the upload changes the logged value.
            final int maxKB = getUploadMaxBytes() / 1024;

            log.append("maxkBytes{");
            log.append(maxKB);
            log.append("}");

            log.append("url{").append(uploadCollector.getBaseUrl()).append("}");
            this.appendRemoteIps(uploadCollector.getRemoteIps());
            DnsServers.appendDnsList(log, uploadCollector.getAddresses());
            appendIrqs(log, uploadCollector.getErrors());
            log.append("clientResultMain{").append(uploadResult).append("}");
            log.append("clientResultAvg{").append(uploadAvg).append("}");
            log.append("clientResultB50{").append(uploadB50).append("}");
            log.append("clientResultB60{").append(uploadB60).append("}");
            uploadCollector.writeReport(log);
            this.appendErrorLog();
        }
        log.append("}");
        resultBuffer.append(log.toString());

        if ((errorCode > 0) && config.isSendResultEnabled() || cancelled)
        {
            this.abortTest(errorCode > 0);
        }

        return uploadResult;
    }

    /**
     * Invoked when the web download has finished; records the end time stamp and the traffic
     * used since the start of the web test.
     *
     * @return web download duration in milliseconds
     */
    private int recordSample(long endTimestamp)
    {
        // Closes the web test. The end timestamp overwrites the last end slot, and the load time
        // runs from the first start to that end. For example, starts at 1000 and 1200 with an end
        // at 3500 give 2500 ms.
        eventCount++;
        if (sampleCount > 0)
        {
            SampleBuffer sample = samples[0];
            if (sample.getCount() > 0)
            {
                long endValues[] = sample.getEndValues();
                endValues[sample.getCount() - 1] = endTimestamp;
                webLoadTime = (int) (endValues[sample.getCount() - 1] - sample.getStartValues()[0]);

                if (result != null)
                {
                    result.setWebsiteLoadTime(webLoadTime);
                    long currentTime = SystemInfo.getCurrentTimeMillis();
                    // Each stored baseline becomes the number of bytes used since
                    // startWebDownload.
                    uidRxBytes = TrafficCounter.getRxBytes(appUid, currentTime) - uidRxBytes;
                    uidTxBytes = TrafficCounter.getTxBytes(appUid, currentTime) - uidTxBytes;
                    mobileRxBytes = TrafficStats.getMobileRxBytes() - mobileRxBytes;
                    mobileTxBytes = TrafficStats.getMobileTxBytes() - mobileTxBytes;
                    totalRxBytes = TrafficStats.getTotalRxBytes() - totalRxBytes;
                    totalTxBytes = TrafficStats.getTotalTxBytes() - totalTxBytes;

                    // Kilobytes come from mobile receive bytes on mobile data, and from total
                    // receive bytes otherwise, truncated by /1024. For example, 150,000 bytes give
                    // 146.
                    if (NetworkUtil.isMobileData(false))
                    {
                        result.setWebsiteKilobytes((int) (mobileRxBytes / 0x400L));
                        result.computeWebThroughput();
                    }
                    else
                    {
                        result.setWebsiteKilobytes((int) (totalRxBytes / 0x400L));
                        result.computeWebThroughput();
                    }

                    log.append("urld{");
                    log.append("c{");
                    log.append(sample.getCount());
                    log.append("}");
                    // Each logged start is an offset in ms from the stage's startTime, and every
                    // entry carries the same website URL.
                    for (int i = 0; i < sample.getCount(); i++)
                    {
                        log.append("u");
                        log.append(i);
                        log.append("{");
                        log.append(result.getWebsiteUrl());
                        log.append("#");
                        log.append((int) (sample.getStartValues()[i] - startTime));
                        log.append("}");
                    }
                    log.append("}");

                    log.append("stopt{");
                    log.append(webLoadTime);
                    log.append("}");
                    log.append("rxUid{").append(uidRxBytes).append("}");
                    log.append("txUid{").append(uidTxBytes).append("}");
                    log.append("rxM{").append(mobileRxBytes).append("}");
                    log.append("txM{").append(mobileTxBytes).append("}");
                    log.append("rxW{").append(totalRxBytes).append("}");
                    log.append("txW{").append(totalTxBytes).append("}");
                }
            }
        }

        // The segment is closed and stored even when no start timestamp was ever recorded.
        this.appendEnvLog("envPost");
        this.appendErrorLog();
        log.append("}");
        resultBuffer.append(log.toString());

        return webLoadTime;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Each case sets a progress value (100 unless changed) and a bundle, then the listener
        // gets onProgress with msgWhat. Paths that return early skip that call. Any exception,
        // including a ClassCastException from an unexpected obj type, is reported and the listener
        // is not called.
        try
        {
            int msgWhat = msg.what;
            Bundle b = new Bundle();
            boolean isError = true;
            int val = 100;
            switch (msgWhat)
            {
                case 1:
                    // Reason -1, used by stopTest and non-error aborts, leaves CANCEL_REASON out
                    // of the bundle.
                    if (msg.arg1 >= 0)
                    {
                        b.putInt("CANCEL_REASON", msg.arg1);
                    }
                    finishTest();
                    val = 0;
                    break;
                case 24:
                    b.putInt("INSTANT_MEASURE", msg.arg1);
                    val = 0;
                    break;
                case 98:
                    handleEasyBoxResult((String) msg.obj);
                    // transferErrorCode still comes from the last ICMP response, since the router
                    // handlers do not set it.
                    if (transferErrorCode <= 0)
                    {
                        isError = false;
                    }
                    if ((isError) && (config.isSendResultEnabled()) || cancelled)
                    {
                        this.abortTest(isError);
                    }
                    else
                        handler.sendEmptyMessage(300);
                    // Router results reach the listener as 304, with value 100.
                    msgWhat = 304;
                    break;
                case 99:
                    handleFritzBoxResult((String) msg.obj);
                    // After the first router handler, the second probe may start. Its result
                    // arrives as message 98, so this message ends without a listener call.
                    if (checkEasyBox())
                    {
                        return false;
                    }
                    if (transferErrorCode <= 0)
                    {
                        isError = false;
                    }
                    if ((isError) && (config.isSendResultEnabled()) || cancelled)
                    {
                        this.abortTest(isError);
                    }
                    else
                        handler.sendEmptyMessage(300);
                    msgWhat = 304;
                    break;
                case 101:
                case 201:
                case 311:
                {
                    // The int array carries the progress value, the instant measure and the
                    // average measure, in that order.
                    int[] values = (int[]) msg.obj;
                    val = values[0];
                    b.putLong("INSTANT_MEASURE", values[1]);
                    b.putLong("AVERAGE_MEASURE", values[2]);
                    break;
                }
                case 102:
                case 103:
                    // The collector's finish message is handled here. The average comes from
                    // processDownloadResult and the instant value from the Integer in obj.
                    b.putLong("AVERAGE_MEASURE", processDownloadResult());
                    b.putLong("INSTANT_MEASURE", ((Integer) msg.obj).intValue());
                    break;
                case 202:
                case 203:
                    b.putLong("AVERAGE_MEASURE", processUploadResult());
                    b.putLong("INSTANT_MEASURE", ((Integer) msg.obj).intValue());
                    break;
                case 301:
                    startPingIcmp();
                    val = 0;
                    break;
                case 302:
                case 303:
                    // Reposts 303 every 500 ms as a progress tick with value 0, until message 304
                    // removes it.
                    handler.sendEmptyMessageDelayed(303, 500L);
                    val = 0;
                    break;
                case 304:
                    handler.removeMessages(303);
                    QueryResultBuilder response = (QueryResultBuilder) msg.obj;
                    // A response whose host matches the ping server is the ICMP ping; any other
                    // host is the gateway ping.
                    if (PingUtils.extractHost(this.serverSelector.getPingServer().getUrl()).equals(response.getHost()))
                    {
                        handleResponse(response);
                        // On Wi-Fi the gateway ping follows, and the run continues when its own
                        // 304 arrives.
                        if (NetworkUtil.isWifiConnected())
                        {
                            startPingGateway();
                            return false;
                        }
                    }
                    else
                    {
                        appendResponse(response);
                        // After the gateway ping, the router probes run in order. If one starts,
                        // its result message takes over the flow.
                        if (checkFritzBox() || checkEasyBox())
                        {
                            return false;
                        }
                    }
                    if (transferErrorCode <= 0)
                    {
                        isError = false;
                    }
                    // When not aborting, message 300 is queued. It has no case of its own and
                    // reaches the listener with value 0.
                    if ((isError) && (config.isSendResultEnabled()) || cancelled)
                    {
                        this.abortTest(isError);
                    }
                    else
                        handler.sendEmptyMessage(300);
                    break;
                case 310:
                    val = 0;
                    break;
                case 312:
                    if (msg.obj != null)
                    {
                        try
                        {
                            b.putLong("INSTANT_MEASURE", processSamples((ArrayList<QueryRequest>) msg.obj));
                        }
                        catch (final Exception ignored)
                        {
                        }
                    }
                    break;
                case 402:
                    SampleBuffer sampleBuffer;
                    // The first start event creates a buffer for 10 timestamps in slot 0, and
                    // later events reuse that slot.
                    if (sampleCount == 0)
                    {
                        sampleBuffer = new SampleBuffer(10);
                        samples[sampleCount] = sampleBuffer;
                        sampleCount++;
                    }
                    else
                    {
                        sampleBuffer = samples[0];
                    }
                    // While the buffer has room, each start timestamp is stored without telling
                    // the listener. Once 10 are stored, further events only report progress value
                    // 50.
                    if ((sampleBuffer.getCount() >= 0) && (sampleBuffer.getCount() < sampleBuffer.getStartValues().length))
                    {
                        sampleBuffer.getStartValues()[sampleBuffer.getCount()] = (Long) msg.obj;
                        sampleBuffer.setCount(sampleBuffer.getCount() + 1);
                        return false;
                    }
                    val = 50;
                    break;
                case 403:
                    if (eventCount == 0)
                    {
                        // Only the first end event after startWebDownload is processed; later ones
                        // return without any listener call.
                        b.putLong("INSTANT_MEASURE", recordSample(((Long) msg.obj).longValue()));
                    }
                    else
                        return false;
                    break;
                case 501:
                case 502:
                case 503:
                case 505:
                case 506:
                case 507:
                case 509:
                    // The message code itself becomes errorCode and obj is the message. No abort
                    // happens here; the stage's result handler decides that later.
                    errorCode    = msg.what;
                    errorMessage = (String) msg.obj;
                    val          = 0;
                    break;
                case 600:
                    requestLocation();
                    val = 0;
                    break;
                case 601:
                    handleFeedback((JSONObject) msg.obj);
                    val = 0;
                    break;
                case 700:
                case 718:
                case 719:
                case 720:
                case 724:
                    b.putLong("INSTANT_MEASURE", (Long) msg.obj);
                    val = 0;
                    break;
                case 706:
                    if (msg.obj != null)
                    {
                        try
                        {
                            // A failing start or a null item posts 725, which is passed to
                            // finishQualityTest like 709, 722 and 723.
                            handleMediaItem((MediaItem) msg.obj);
                        }
                        catch (Exception e)
                        {
                            TMCoreMediator.reportException(e);
                            handler.sendEmptyMessage(725);
                        }
                    }
                    else
                    {
                        handler.sendEmptyMessage(725);
                    }
                    val = 0;
                    break;
                case 709:
                case 722:
                case 723:
                case 725:
                    // The ending message code is passed as the state to VideoTestTask.endVideo.
                    finishQualityTest(msgWhat);
                    val = 0;
                    break;
                case 716:
                case 717:
                case 721:
                    b.putLong("INSTANT_MEASURE", ((Integer) msg.obj).intValue());
                    val = 0;
                    break;
                case 1000:
                    // Starts the test only when the config allows a start; stage 9 covers the
                    // opposite case.
                    if (config.isStartAllowed())
                    {
                        checkAndStart();
                    }
                    val = 0;
                    break;
                case 2000:
                    if (msg.getData() != null)
                    {
                        handleBundle(msg.getData());
                    }
                    val = 0;
                    break;
                case 2001:
                    if (serverSelector != null && msg.getData() != null)
                    {
                        serverSelector.loadFromBundle(msg.getData());
                    }
                    val = 0;
                    break;
                default:
                    val = 0;
                    break;
            }
            if (listener != null)
            {
                synchronized (listener)
                  {
                      listener.onProgress(msgWhat, val, b);
                  }
            }
        }
        catch (Exception e)
        {
            TMCoreMediator.reportException(e);
        }
        return false;
    }

    /**
     * Stops the test and notifies the listener.
     */
    public void stopTest()
    {
        // Posts message 1 with reason -1. Running tasks and collectors are neither interrupted nor
        // stopped; finishTest handles the rest.
        sendCancelMessage(-1);
    }

    private void abortTest(boolean isError)
    {
        // The error reason is sent, and the cancelled flag is set after posting. When called from
        // handleMessage, message 1 is handled only after the current message finishes.
        sendCancelMessage(isError ? SpeedTestListener.CancelReason.CANCELED_ERROR.toInteger() : -1);
        if (isError)
        {
            cancelled = true;
        }
    }

    public void cancelWithReason(SpeedTestListener.CancelReason reason) {
        sendCancelMessage(reason.toInteger());
    }

    /**
     * Every way of ending the run funnels into message 1, with the reason in arg1.
     */
    private void sendCancelMessage(int reason) {
        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = reason;
        if (handler != null)
            handler.sendMessage(msg);
    }

    public int getUploadResult()
    {
        return uploadResult;
    }

    public int getUploadAvg()
    {
        return uploadAvg;
    }

    public int getUploadB50()
    {
        return uploadB50;
    }

    public int getDownloadResult()
    {
        return downloadResult;
    }

    public int getDownloadAvg()
    {
        return downloadAvg;
    }

    public int getDownloadB50()
    {
        return downloadB50;
    }

    public int getMinDelay()
    {
        return minDelay;
    }

    public int getAvgDelay()
    {
        return avgDelay;
    }

    public int getPingTrimmedDelay()
    {
        return pingTrimmedDelay;
    }

    public int getTrimmedDelay()
    {
        return trimmedDelay;
    }

    public int getPingMin()
    {
        return pingMin;
    }

    public int getPingAvg()
    {
        return pingAvg;
    }

    public int getWebLoadTime()
    {
        return webLoadTime;
    }

    public long getTestStartTime()
    {
        return testStartTime;
    }

    public SpeedTestResult getResult()
    {
        // Created lazily with the current time, so a run that never went through startTest still
        // has a result object.
        if (result == null)
        {
            result = new SpeedTestResult(SystemInfo.getCurrentTimeMillis());
        }
        return result;
    }

    /**
     * @return web test URL, built from the selected website server or the custom test page
     */
    private String buildTestUrl()
    {
        // The default page is "/testpage_km/" under the website server's URL. A custom page
        // replaces the whole URL; otherwise the first configured path is used, so paths a and b
        // under base u give "u/a/".
        String url = this.serverSelector.getWebsiteServer().getUrl();

        String testPage = url + "/testpage_km/";

        if (config.hasCustomTestPage())
        {
            testPage = config.getCustomTestPage();
        }
        else
        {
            String[] path = config.getTestPagePaths();
            if ((path != null) && (path.length > 0))
            {
                testPage = url + "/" + path[0] + "/";
            }
        }

        return testPage;
    }

    /**
     * Checks the cool-down for a test stage.
     *
     * @return {@code true} if the cool-down is disabled, the last download result is older than
     *         two hours or above the given threshold
     */
    private boolean isStageAllowed(long minDownloadKbps)
    {
        // A threshold of zero or less never blocks the stage.
        if (minDownloadKbps <= 0)
            return true;
        // The cool-down is two hours (7,200,000 ms). For example, with minimum 1000, a last
        // download of 800 measured 30 minutes ago blocks the stage, while one from 3 hours ago
        // allows it. Equal to the minimum also blocks it, and abs handles a stored time in the
        // future.
        final long lastDl = AppPrefs.getLastStDl();
        final long lastDlTime = AppPrefs.getLastStDlTimestamp();
        if (Math.abs(SystemInfo.getCurrentTimeMillis() - lastDlTime) > 7200000L)
        {
            return true;
        }
        return (lastDl > minDownloadKbps);
    }

    private void startQualityTest()
    {
        // Message 708 has no case, so the listener sees it with value 0 before the video task
        // begins. Media items then come back as message 706.
        handler.sendEmptyMessage(708);
        qualityTest = new VideoTestTask(config, handler, mediaPlayer);
        qualityTest.begin();
    }

    private void handleMediaItem(MediaItem mediaItem) {
        if (qualityTest != null && mediaItem != null) {
            // The pre-snapshot is set just before each item starts. A false return from startTask
            // posts 723, which ends the quality test.
            qualityTest.setEnvPre(this.buildEnvLog("envPre"));
            if (!qualityTest.startTask(mediaItem, this.context))
                handler.sendEmptyMessage(723);
        }
    }

    /**
     * Runs for every ending code. It ends playback, attaches the post snapshot, restarts
     * startTime, appends the task's JSON to resultBuffer and fills the result. Any exception on
     * the way is reported and swallowed.
     */
    private void finishQualityTest(final int state)
    {
        try 
        {
        if (qualityTest != null)
        {
            qualityTest.endVideo(state);
            qualityTest.setEnvPost(this.buildEnvLog("envPost"));

            startTime = SystemInfo.getCurrentTimeMillis();
            appendQualityLog(resultBuffer, qualityTest);
            fillResultFields(qualityTest, result);
        }
        }
        catch(Exception e) 
        {
            TMCoreMediator.reportException(e);
        }
    }

    private void appendQualityLog(final StringBuilder buffer, final VideoTestTask task)
    {
        // The task's JSON goes into resultBuffer as is, without a surrounding named segment.
        final JsonObject buff = new JsonObject();
        task.fill(buff);
        buffer.append(buff.toString());
    }

    private void fillResultFields(final VideoTestTask task, final SpeedTestResult result)
    {
        final MediaItem item = task.getCurrentItem();
        if (item != null)
        {
            // Only live items have a separate URL. The resolution is stored as width x height, for
            // example "1280x720".
            if (item instanceof LiveMediaItem)
            {
                result.setVideoUrl(((LiveMediaItem) item).getLiveUrl());
            }
            if (item.getResolution() != null)
            {
                result.setVideoResolution(item.getResolution().getWidth() + "x" + item.getResolution().getHeight());
            }
            if (item.getPath().length() > 0)
            {
                result.setVideoTitle(item.getPath());
            }
        }

        // Timing and volume fields are filled even when no item is present.
        result.setVideoDuration((long) task.getDurationMs());
        result.setVideoThroughput(task.getAverageThroughput());
        result.setVideoBytes(task.getTotalBytes());
        result.setVideoLoadTime(task.getLoadTime());
        result.setVideoStallTime((long) task.getStallTime());
        result.setVideoStallCount(task.getStallCount());
    }


    private void handleBundle(Bundle bundle)
    {
        // The disclaimer is replaced on every message 2000, even when the bundle has no disclaimer
        // key.
        disclaimer = new NotificationSettings();
        if (bundle != null)
        {
            if (bundle.containsKey("SPEEDTEST_DISCLAIMER_TEXT"))
            {
                try
                {
                    OperatorInfo networkOperator = NetworkUtil.getSimOperator();
                    String json = bundle.getString("SPEEDTEST_DISCLAIMER_TEXT");
                    JSONArray array = new JSONArray(json);
                    JSONObject model = null;
                    if (array.length() > 0)
                    {

                        // Take model for current mcc or default model with mcc 0
                        for (int i = 0; i < array.length(); i++)
                        {
                            // Non-object elements throw ClassCastException, which is not a
                            // JSONException, so it reaches the catch in handleMessage.
                            JSONObject entry = (JSONObject) array.get(i);
                            if (!entry.has("mcc"))
                            {
                                continue;
                            }
                            int mcc = entry.optInt("mcc", 0);
                            // Found current mcc
                            if (mcc == networkOperator.getMcc())
                            {
                                model = entry;
                                break;
                            }
                            // Default mcc found
                            if (mcc == 0)
                            {
                                model = entry;
                            }

                        }
                        // When no entry matches, model stays null and null is passed to
                        // parseSettings.
                        disclaimer.parseSettings(model);
                    }
                }
                catch (JSONException e)
                {
                    TMCoreMediator.reportException(e);
                }
            }
        }
    }

    public NotificationSettings getDisclaimer()
    {
        return disclaimer;
    }

    private void appendRemoteIps(List<String> remoteIps)
    {
        if ((remoteIps != null) && !remoteIps.isEmpty())
        {
            // Joined with '#', so addresses a and b give remIP{a#b}. A null or empty list adds
            // nothing.
            String joinedIps = TextUtils.join("#", remoteIps);
            if (log != null)
                log.append("remIP").append("{").append(joinedIps).append("}");
        }

    }

    private void appendIrqs(StringBuilder builder, List<TaskError> errors) {
        // Errors are logged as a JSON object under "irqs" only when the list is non-empty. The
        // list itself must not be null.
        if (!errors.isEmpty()) {
            JsonObject obj = new JsonObject();
            obj.putList("irqs", errors);
            builder.append(obj.toString());
        }
    }

    @Override
    public void onSuccess(JSONObject jobject)
    {
        // The response is posted to the handler instead of handled here, keeping feedback work on
        // the handler thread.
        handler.obtainMessage(601, jobject).sendToTarget();
    }

    @Override
    public void onFailure()
    {
        // A failure is handled as empty feedback: no fields are set, but message 602 still
        // follows.
        handler.obtainMessage(601, new JSONObject()).sendToTarget();
    }

    /**
     * Cell info changes are ignored; only signal strength updates feed the snapshots.
     */
    @Override
    public void onCellInfoChanged(CellRecord info) {

    }

    @Override
    public void onCellLocationChanged(CellState info) {

    }

    /**
     * Falls back to a new TestConfig when the mediator, settings or speed-test config is missing,
     * or when reading it throws (the error is reported).
     */
    public static TestConfig getConfig()
    {
        TestConfig cfg = null;
        if (TMCoreMediator.getInstance() != null && TMCoreMediator.getSettings() != null &&
                TMCoreMediator.getSettings().getStConfig() != null)
        {
            try {
                cfg = TMCoreMediator.getSettings().getStConfig();
            }
            catch (Exception e)
            {
                TMCoreMediator.reportException(e);
            }
        }
        return cfg != null ?  cfg : new TestConfig();
    }
}
