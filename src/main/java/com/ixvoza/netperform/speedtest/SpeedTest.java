/*
 * Runs a configured sequence of measurements (download, upload, HTTP ping, ICMP ping, a website
 * load and instant pings) through a SpeedTestController, and turns its progress codes into
 * SpeedTestListener callbacks and result objects. Control is event driven: the base handler calls
 * execute() once to run the initial stage. After that, each callback that ends a task builds a
 * result and calls execute() again to start the next pending step, until nothing is left and the
 * engine is stopped. The listener is set to null after finish or cancel, which silences later
 * callbacks. Public getters read the stored results and location.
 */
package com.ixvoza.netperform.speedtest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tm.cell.CellState;
import com.tm.common.timing.Timing;
import com.tm.config.TMCoreMediator;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.TelephonyProvider;
import com.tm.network.NetworkUtil;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.speedtest.ExtendedSpeedTestListener;
import com.tm.speedtest.ProgressListener;
import com.tm.speedtest.SpeedTestController;
import com.tm.speedtest.TestConfig;
import com.tm.netprobe.ValueContainer;
import com.tm.netprobe.WebTestClient;
import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformException;
import com.ixvoza.netperform.speedtest.result.DataTransferResult;
import com.ixvoza.netperform.speedtest.result.PingResult;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.ixvoza.netperform.speedtest.result.WebsiteResult;

public class SpeedTest extends PerformanceTest {
    public enum TaskType {
        DOWNLOAD,
        UPLOAD,
        PING_HTTP,
        PING_ICMP,
        WEBSITE
    }

    /**
     * These are stage values for runStage, indexed by the ordinal of the first four TaskTypes,
     * where 0 means not scheduled. execute() zeroes an entry as it starts it, so each task runs at
     * most once. The website task has no slot here and is driven by websiteRepeats instead.
     */
    private int[] pendingTasks = {0, 0, 0, 0};
    private TaskType[] taskTypes = {TaskType.DOWNLOAD, TaskType.UPLOAD, TaskType.PING_HTTP, TaskType.PING_ICMP, TaskType.WEBSITE};

    /**
     * These hold signal values from progress code 24. Index 0 feeds the start environment and
     * index 1 the end environment; Integer.MIN_VALUE remains when no value arrived.
     */
    private int[] instantMeasures = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int measureIndex = 0;

    /**
     * The stage is 0 until the first execute() runs it and -1 afterwards, which switches execute()
     * to the task queue.
     */
    private int stage;
    private int pingSamples;
    private int websiteRepeats;
    /**
     * This lets only the first website completion in a phase build a result and advance the queue.
     */
    private int websiteDone;
    /**
     * It holds a failure code in the range 501..509 from the engine, or 508 for a missing WebView.
     * Any positive value marks results as invalid until execute() resets it.
     */
    private int errorCode;
    private SpeedTestEnvironment environmentStart;

    private final ProgressListener callback;
    private SpeedTestListener listener;

    private DataTransferResult dlResult;
    private DataTransferResult ulResult;
    private PingResult pingResult;
    private PingResult httpPingResult;
    private WebsiteResult webResult;
    private Location location;

    private final SpeedTestController engine;

    SpeedTest(Context context, SpeedTestListener listener, TestConfig config) throws NetPerformException {
        super(context, config);

        // Here completion is an event code, not a percentage, and total is divided by 100 into the
        // ratio passed to listeners.
        this.callback = new ProgressListener() {
            @Override
            public void onProgress(int completion, int total, Bundle b) {
                // Each code goes first to notifyTaskProgress, which ignores codes outside the task
                // ranges, and is then dispatched below.
                notifyTaskProgress(completion, total, b);

                switch (completion) {
                    case 0:
                        if (SpeedTest.this.listener != null) {
                            SpeedTest.this.listener.onSpeedtestDidStart(Long.toString(SpeedTest.this.engine.getTestStartTime()));
                            logEvent("onSpeedtestDidStart", SpeedTest.this.engine.getTestStartTime());
                        }
                        // After the start notification, the test moves on to its first pending
                        // task.
                        execute();
                        break;
                    case 1:
                        handleFinish(b);
                        break;
                    case 24:
                        // alternately stores the start and end signal measure
                        if (b.containsKey("INSTANT_MEASURE")) {
                            instantMeasures[measureIndex] = b.getInt("INSTANT_MEASURE", 0);
                            // The index goes (0 + 1) % 2 = 1, then (1 + 1) % 2 = 0, so a third
                            // value overwrites the start slot. execute() resets both slots and the
                            // index before each step.
                            measureIndex = (measureIndex + 1) % 2;
                        }
                        break;
                    case 102:
                    case 103:
                        // Both codes build the download result, but only 103 with next-task mode
                        // enabled holds the queue.
                        onDownloadFinished(completion);
                        break;
                    case 202:
                    case 203:
                        onUploadFinished(completion);
                        break;
                    case 300:
                        onPingFinished();
                        break;
                    case 312:
                        onHttpPingFinished();
                        break;
                    case 400:
                        onWebsiteFinished();
                        break;
                    case 602:
                        handleInstantEnd();
                        break;
                    case 1000:
                        if (SpeedTest.this.listener != null) {
                            SpeedTest.this.listener.onSpeedtestServerRequestDidFinish();
                            logEvent("onSpeedtestServerRequestDidFinish");
                        }
                        break;
                    case 1001:
                        if (SpeedTest.this.listener != null) {
                            SpeedTest.this.listener.onSpeedtestServerRequestDidStart();
                            logEvent("onSpeedtestServerRequestDidStart");
                        }
                        break;
                    case 1002:
                        // Server and roaming refusals reach the listener as skip reasons, the same
                        // way precondition failures do.
                        notifyNotStarted(SpeedTestListener.SkipReason.SERVER_NOT_AVAILABLE);
                        break;
                    case 1003:
                        notifyNotStarted(SpeedTestListener.SkipReason.IN_ROAMING);
                        break;
                    case 2000:
                        notifyInstantResult();
                        break;
                    default:
                        break;
                }

                // codes 501..509 mark a failed task
                if (completion >= 501 && completion <= 509) {
                    // The code is stored after dispatch, and results built before execute() resets
                    // it are marked invalid.
                    errorCode = completion;
                    return;
                }
            }
        };

        this.listener = listener;
        this.config = config;

        // The engine is given this test's trace recorder, so its trace shares the log that
        // logEvent() records into.
        engine = SpeedTestController.create(context, config, getEventLog());

        engine.setListener(callback);

        if (config.isDownloadEnabled()) {
            // Each enabled task gets a nonzero stage value. Disabled tasks stay at 0 and are
            // skipped by execute().
            pendingTasks[TaskType.DOWNLOAD.ordinal()] = 2;
        }

        if (config.isUploadEnabled()) {
            pendingTasks[TaskType.UPLOAD.ordinal()] = 3;
        }

        if (config.isPingHttpEnabled()) {
            pendingTasks[TaskType.PING_HTTP.ordinal()] = 6;
        }

        if (config.isPingEnabled()) {
            pendingTasks[TaskType.PING_ICMP.ordinal()] = 4;
        }

        stage = 0;
        // Website repeats and ping samples are counts handed to runStage later, and they are 0
        // when the task is disabled.
        websiteRepeats = config.isWebPageTestEnabled() ? 5 : 0;

        pingSamples = config.isRepeatPingEnabled() ? 10 : 0;
    }

    @Override
    protected boolean start() {
        // The engine listener is registered only when the preconditions passed and the start
        // message was posted.
        boolean started = super.start();

        if (started) {
            engine.registerListener();
        }

        return started;
    }

    @Override
    protected void cancel() {
        cancelTest(SpeedTestListener.CancelReason.CANCELED_BY_USER);
    }

    public boolean startSpeedtest() {
        // Because report sits in a finally block, the timing covers start() whether it succeeds,
        // returns false or throws.
        final long now = Timing.now();
        try {
            return start();
        } finally {
            Timing.report("ROSpeedTest", "startSpeedtest", now, Timing.now());
        }
    }

    @Override
    protected void notifyNotStarted(SpeedTestListener.SkipReason reason) {
        if (listener != null) {
            listener.onSpeedTestDidNotStart(reason);
            logEvent("onSpeedTestDidNotStart", reason);
        }
    }

    public void cancelSpeedtest() {
        Timing.report("ROSpeedTest", "cancelSpeedtest", Timing.now());
        cancel();
    }

    private void cancelTest(SpeedTestListener.CancelReason reason) {
        // The cancelled flag is set first, so every result built afterwards is invalid.
        super.cancel();

        // speedTestEnabled is false only for a user cancel and true for other reasons, such as
        // CANCELED_RADIO_OFF.
        engine.speedTestEnabled = reason != SpeedTestListener.CancelReason.CANCELED_BY_USER;
        engine.cancel();
        engine.unregisterListener();

        if (listener != null) {
            listener.onSpeedtestDidCancel(Long.toString(engine.getTestStartTime()), reason);
            logEvent("onSpeedtestDidCancel", engine.getTestStartTime(), reason.name());
        }

        // Dropping the listener after the cancel callback means later engine codes, including the
        // finish code 1, notify nobody.
        listener = null;

        // Without permissions, finished is left unchanged and cancelWithReason is skipped. With
        // permissions, the engine gets the reason only if the test had not finished, and finished
        // is then set so a later cancel does not repeat it.
        if (hasPermissions()) {
            if (!finished) {
                engine.cancelWithReason(reason);
            }

            finished = true;
        }
    }


    @Override
    protected void execute() {
        super.execute();

        // The first call runs the initial stage and nothing else. stage becomes -1 even when
        // offline, so later calls go to the task queue.
        if (stage >= 0) {
            if (NetworkUtil.isNetworkConnected()) {
                engine.runStage(stage);
            } else {
                notifyNotStarted(SpeedTestListener.SkipReason.NETWORK_NOT_CONNECTED);
            }
            stage = -1;
            return;
        }

        // Per-step state is reset so an error code or signal value from one task cannot leak into
        // the next task's result.
        errorCode = 0;
        instantMeasures[0] = Integer.MIN_VALUE;
        instantMeasures[1] = Integer.MIN_VALUE;
        measureIndex = 0;

        // The start snapshot is taken as the step begins, and fillResult takes the end snapshot
        // when the step finishes.
        environmentStart = captureEnvironment();

        // The loop scans in TaskType order, runs only the first scheduled task and returns; the
        // finish handler's execute() resumes the scan. For example, with download and ICMP ping
        // enabled, {2,0,0,4} runs 2, then a later call sees {0,0,0,4} and runs 4.
        for (int i = 0; i < pendingTasks.length; i++) {
            if (pendingTasks[i] > 0) {
                int task = pendingTasks[i];
                pendingTasks[i] = 0;

                if (NetworkUtil.isNetworkConnected()) {
                    if (listener != null) {
                        listener.onSpeedtestTaskDidStart(taskTypes[i]);
                        logEvent("onSpeedtestTaskDidStart", taskTypes[i].toString());
                    }
                    engine.runStage(task);
                } else {
                    // Losing the network before a step cancels the whole test with
                    // CANCELED_RADIO_OFF instead of skipping that task.
                    cancelTest(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
                }

                return;
            }
        }

        // The website and instant ping phases follow the queued tasks. Each zeroes its counter
        // when it starts, so each phase runs at most once.
        if (websiteRepeats > 0) {
            if (NetworkUtil.isNetworkConnected()) {
                startWebsiteTest();
            } else {
                cancelTest(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
            }

            return;
        }

        if (pingSamples > 0) {
            if (NetworkUtil.isNetworkConnected()) {
                startInstantPing();
            } else {
                cancelTest(SpeedTestListener.CancelReason.CANCELED_RADIO_OFF);
            }

            return;
        }

        // With nothing left to run, the engine is stopped once. finished then also stops
        // cancelTest from calling cancelWithReason.
        if (!finished) {
            engine.stopTest();
        }

        finished = true;

    }

    /**
     * Builds a snapshot of wifi state, operator codes, GSM cell identity and radio type. An
     * exception leaves the remaining fields unset, and the partial snapshot is still returned. As
     * a side effect, it also refreshes the location field.
     */
    private SpeedTestEnvironment captureEnvironment() {
        SpeedTestEnvironment env = new SpeedTestEnvironment();
        env.wifi = NetworkUtil.isWifiConnected();

        try {
            TelephonyProvider provider = ServiceRegistry.getDataSim();
            String networkCode = provider.getNetworkOperator2();

            // A network code shorter than 3 characters falls back to the SIM operator. Example:
            // "26202" gives mcc "262" and mnc "02"; exactly 3 characters gives mcc only.
            if (networkCode == null || networkCode.length() < 3) {
                networkCode = provider.getSimOperator();
            }

            if (networkCode.length() >= 3) {
                env.mcc = networkCode.substring(0, 3);

                if (networkCode.length() > 3) {
                    env.mnc = networkCode.substring(3);
                }
            }

            CellState state = TMCoreMediator.getCellState(provider);
            CellLocation location = state.getLocation();

            // Cell id and LAC are filled in only for GSM locations; other location types leave
            // them unset.
            if (location != null && location instanceof GsmCellLocation) {
                GsmCellLocation gsmLoc = (GsmCellLocation) location;

                // Only the low 16 bits of the cell id are kept, so 0x12345 (74565) becomes 0x2345
                // (9029).
                env.cid = String.valueOf(gsmLoc.getCid() & 0xFFFF);
                env.lac = String.valueOf(gsmLoc.getLac());
            }

            env.rat = NetworkTypeResolver.getTypeNameForCode(state.getRadioTypeId());

        } catch (Exception ignore) {
        }

        this.location = engine.getValidLocation();

        return env;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void startWebsiteTest() {
        WebView view = null;

        if (listener != null) {
            listener.onSpeedtestTaskDidStart(TaskType.WEBSITE);

            view = listener.getWebView();
        }

        // The website task needs a WebView from the listener. Without a listener or a view, the
        // task ends at once with an invalid result.
        if (view != null) {
            WebTestClient client = engine.createSessionMonitor();

            view.setWebViewClient(client);

            view.setOnTouchListener(null);
            view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

            // The session monitor becomes the view's client before loading, and the cache is
            // cleared so cached content does not serve the page.
            view.clearCache(true);

            if (config.isJavaScriptEnabled()) {
                view.getSettings().setJavaScriptEnabled(true);
            }

            // The counters are reset before loading starts, so a completion reported during
            // loading finds websiteDone at 0.
            engine.runStage(websiteRepeats);
            websiteRepeats = 0;
            websiteDone = 0;

            try {
                // Failures while starting the client or loading are reported but do not end the
                // website phase.
                client.start();
                view.loadUrl(engine.getTestUrl());
            } catch (Exception e) {
                TMCoreMediator.reportException(e);
            }

        } else {
            // Setting errorCode to 508 makes the result from onWebsiteFinished invalid, and
            // calling it directly keeps the queue moving.
            reportMissingWebView();

            websiteRepeats = 0;
            websiteDone = 0;
            onWebsiteFinished();
        }
    }

    private void reportMissingWebView() {
        errorCode = 508;

        NullPointerException e = new NullPointerException("WebView is null");

        final String message = "ROSpeedTestListener#getWebView returns null!";
        Log.e("ROSpeedTest", message, e);

        TMCoreMediator.reportException(e);
    }


    /**
     * This getter, like every getter below it, returns null while NetPerform is disabled remotely,
     * whatever has been measured.
     */
    public String getUniqueSpeedTestId() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return engine != null ? engine.getTestId() : null;
    }

    @Deprecated
    public String getSpeedtestServerURL() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        // Same as the TaskType overload called with DOWNLOAD.
        return engine != null ? engine.getTaskUrl(TaskType.DOWNLOAD) : null;
    }


    public String getSpeedtestServerURL(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return engine != null ? engine.getTaskUrl(taskType) : null;
    }

    public String getSpeedtestServerIsoCountryCode(TaskType taskType) {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return engine != null ? engine.getTaskHost(taskType) : null;
    }

    /**
     * Returns null also when the engine has no result yet.
     */
    public Long getTimestamp() {
        if (!NetPerformContext.isDisabledRemotely()
                && engine != null && engine.getResult() != null) {
            return engine.getResult().getTimestamp();
        }

        return null;
    }

    public Location getLocation() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return location;
    }

    public DataTransferResult getDLResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return dlResult;
    }


    public DataTransferResult getULResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return ulResult;
    }

    public PingResult getPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return pingResult;
    }

    public PingResult getHttpPingResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return httpPingResult;
    }

    public WebsiteResult getWebResult() {
        if (NetPerformContext.isDisabledRemotely()) {
            return null;
        }

        return webResult;
    }

    /**
     * The lower bounds are exclusive at the round numbers, so 300, 310 and 400 give null, while
     * 150 gives DOWNLOAD, 312 gives PING_HTTP and 402 gives WEBSITE. As a result, the finish codes
     * 300 and 400 get no progress notification, but 102, 103, 202, 203 and 312 do.
     */
    private static TaskType taskTypeFromCode(int code) {
        if (100 < code && code < 200) {
            return TaskType.DOWNLOAD;
        }

        if (200 < code && code < 300) {
            return TaskType.UPLOAD;
        }

        if (300 < code && code < 310) {
            return TaskType.PING_ICMP;
        }

        if (310 < code && code <= 312) {
            return TaskType.PING_HTTP;
        }

        if (400 < code && code <= 403) {
            return TaskType.WEBSITE;
        }

        return null;
    }

    private void onDownloadFinished(int state) {
        dlResult = new DataTransferResult();

        // fillResult runs at completion, so the end environment and the validity reflect this
        // moment.
        fillResult(dlResult);

        dlResult.setThroughput(engine.getDownloadResult());
        dlResult.setThroughputAverage(engine.getDownloadAvg());
        dlResult.setThroughputBest50(engine.getDownloadB50());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.DOWNLOAD, dlResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.DOWNLOAD + " " + dlResult.toString());
        }

        // The queue advances on code 102, or on 103 with next-task mode off. Code 103 with
        // next-task mode on leaves the queue where it is.
        if (state != 103 || !config.isNextTaskEnabled()) {
            execute();
        }
    }

    private void onUploadFinished(int state) {

        ulResult = new DataTransferResult();

        fillResult(ulResult);

        ulResult.setThroughput(engine.getUploadResult());
        ulResult.setThroughputAverage(engine.getUploadAvg());
        ulResult.setThroughputBest50(engine.getUploadB50());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.UPLOAD, ulResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.UPLOAD, ulResult);
        }

        // The same rule as for download applies, using code 203.
        if (state != 203 || !config.isNextTaskEnabled()) {
            execute();
        }
    }

    private void onHttpPingFinished() {
        httpPingResult = new PingResult();

        fillResult(httpPingResult);

        httpPingResult.setMinDelayMillis(engine.getMinDelay());
        httpPingResult.setAverageDelayMillis(engine.getAvgDelay());
        httpPingResult.setAverageDelayBest3of5Millis(engine.getTrimmedDelay());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_HTTP, httpPingResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.PING_HTTP, httpPingResult);
        }

        execute();
    }

    private void onPingFinished() {

        pingResult = new PingResult();

        fillResult(pingResult);

        pingResult.setMinDelayMillis(engine.getPingMin());
        pingResult.setAverageDelayMillis(engine.getPingAvg());
        pingResult.setAverageDelayBest3of5Millis(engine.getPingTrimmedDelay());

        if (listener != null) {
            listener.onSpeedtestTaskDidFinish(TaskType.PING_ICMP, pingResult);
            logEvent("onSpeedtestTaskDidFinish", TaskType.PING_ICMP, pingResult);
            // Only an ExtendedSpeedTestListener also receives the current test info, and only when
            // the engine has one.
            if (engine.getCurrentTest() != null && listener instanceof ExtendedSpeedTestListener) {
                ((ExtendedSpeedTestListener) listener).onTestInfo(engine.getCurrentTest());
            }
        }

        execute();
    }

    private void onWebsiteFinished() {
        // Later calls in the same website phase return without building a result or calling
        // execute().
        if (websiteDone == 0) {
            websiteDone++;

            webResult = new WebsiteResult();

            fillResult(webResult);

            webResult.setDelay(engine.getWebLoadTime());


            if (listener != null) {
                WebView webView = listener.getWebView();
                if (webView != null) {
                    // With the client detached, the session monitor no longer receives this view's
                    // page events.
                    webView.setWebViewClient(null);
                }

                listener.onSpeedtestTaskDidFinish(TaskType.WEBSITE, webResult);
                logEvent("onSpeedtestTaskDidFinish", TaskType.WEBSITE, webResult);
            }

            execute();
        }
    }


    /**
     * Joins the saved start snapshot with a fresh end snapshot and attaches the two instant signal
     * values. The result is valid only when the test is not cancelled and no error code is set;
     * for example, errorCode 505 gives false.
     */
    private void fillResult(TaskResult tr) {
        tr.setEnvironmentStart(environmentStart);
        tr.setEnvironmentEnd(captureEnvironment());

        tr.getEnvironmentStart().setSignalStrength(instantMeasures[0]);
        tr.getEnvironmentEnd().setSignalStrength(instantMeasures[1]);

        tr.setTimestamp(engine.getStartTime());
        tr.setValid(!cancelled && errorCode <= 0);
    }

    private void startInstantPing() {
        // The count is zeroed so execute() skips this phase afterwards. Code 602 later calls
        // handleInstantEnd, which advances the queue.
        engine.runStage(pingSamples);
        pingSamples = 0;
        if (listener instanceof ExtendedSpeedTestListener) {
            ((ExtendedSpeedTestListener) listener).onInstantStart();
        }
    }

    private void handleInstantEnd() {

        if (listener instanceof ExtendedSpeedTestListener) {
            ((ExtendedSpeedTestListener) listener).onInstantEnd();
        }

        execute();
    }

    private void notifyInstantResult() {
        if (listener instanceof ExtendedSpeedTestListener) {
            if (engine.getDisclaimer() != null) {
                ((ExtendedSpeedTestListener) listener).showDisclaimer(engine.getDisclaimer());
            }
        }
    }

    /**
     * Download and upload report the average measure, while pings and the website report the
     * instant one. A missing bundle key reads as 0, and ratio is total / 100, so a total of 45
     * gives 0.45.
     */
    private void notifyTaskProgress(int completion, double total, Bundle b) {

        TaskType taskType = taskTypeFromCode(completion);
        if (taskType == null || listener == null) {
            return;
        }

        long measure;
        if (taskType == TaskType.DOWNLOAD || taskType == TaskType.UPLOAD) {
            measure = b.getLong("AVERAGE_MEASURE", 0);
        } else {
            measure = b.getLong("INSTANT_MEASURE", 0);
        }

        final double ratio = total / 100;

        listener.onSpeedtestTask(taskType, measure, ratio);
        logEvent("onSpeedtestTask", taskType, ratio, measure);

        if (listener instanceof ExtendedSpeedTestListener) {
            ValueContainer measures = new ValueContainer();

            measures.avgVal = b.getLong("AVERAGE_MEASURE", 0);
            measures.instantVal = b.getLong("INSTANT_MEASURE", 0);

            ((ExtendedSpeedTestListener) listener).onTaskProgress(taskType, ratio, measures);
        }
    }

    /**
     * Code 1 ends the test. A CANCEL_REASON entry turns it into a cancel callback; otherwise it is
     * a finish callback. The test id is the engine's start time as text.
     */
    private void handleFinish(Bundle b) {
        engine.unregisterListener();

        if (listener != null) {
            String testId = Long.toString(engine.getTestStartTime());
            if (b.containsKey("CANCEL_REASON")) {
                SpeedTestListener.CancelReason reason = SpeedTestListener.CancelReason.fromInteger(b.getInt("CANCEL_REASON"));
                listener.onSpeedtestDidCancel(testId, reason);
                logEvent("onSpeedtestDidCancel", testId, reason);
            } else {
                listener.onSpeedtestDidFinish(testId);
                logEvent("onSpeedtestDidFinish", testId);
            }
        }

        engine.clearListener();
        // After clearing the engine's listener and this one, later engine events reach nobody.
        listener = null;
    }
}
