package netperform.example;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.data.DataCollector;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.TopTenAppsRequestListener;
import com.ixvoza.netperform.event.NetPerformEvent;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.UAirshipConnector;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestBuilder;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.obmebex.feedback.IncidentManager;
import com.obmebex.feedback.IncidentTicket;
import com.obmebex.feedback.QosData;
import com.obmebex.feedback.QualityNotifier;
import com.obmebex.feedback.QualityRequest;
import com.obmebex.schedule.Scheduler;
import com.tm.config.TMCoreMediator;

import org.json.JSONObject;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What a host app does with the SDK, and no more: it creates the context from the config asset,
 * initialises it, starts collection, calls each job and prints what comes back. The backend it
 * talks to is the stand-in on this machine (standin.StandInServer), which NetPerformExampleRun
 * starts; the permissions a user would grant are granted there too. The SDK answers its listeners
 * on the main thread: mainThread runs what it posted, as the app's main loop would.
 */
public class NetPerformExample {

    private final Context context;
    private final PrintStream out;
    private final Runnable mainThread;

    public NetPerformExample(Context context, PrintStream out, Runnable mainThread) {
        this.context = context;
        this.out = out;
        this.mainThread = mainThread;
    }

    public void run() throws Exception {
        // Every job below starts only after start() has answered or its 10 s wait has run out. So
        // with a slow answer the lines after it can print before collection is on.
        NetPerformContext netPerform = new NetPerformContext(context, "netperform_local.cfg");
        netPerform.enableDeveloperLogging(true);
        netPerform.init();
        out.println("production config: " + NetPerformContext.isUsingProductionConfig());

        StateListener started = new StateListener("start");
        NetPerformContext.start(started);
        // await returns on timeout as well as on the answer. The state printed next is whatever
        // holds at that moment.
        await(started.called);
        out.println("collecting: " + NetPerformContext.isDataCollectionActive()
                + ", opted in: " + NetPerformContext.isOptedIn()
                + ", disabled remotely: " + NetPerformContext.isDisabledRemotely());
        out.println("user id: " + NetPerformContext.getUserID());
        permissions();
        dataRequests();
        events();
        scheduling();
        hostedComponents();
        uploadMeasurements();
        personalization();
        resetUserId();
        customData();
        pushConnectors();
        incidentTicket();
        qualityRequest();
        speedTest();
        speedTestHistory();

        // Stop comes after every job, and its answer is awaited, so the last line shows the state
        // after stopping.
        StateListener stopped = new StateListener("stop");
        NetPerformContext.stop(stopped);
        await(stopped.called);
        out.println("collecting: " + NetPerformContext.isDataCollectionActive());
    }

    /**
     * A speed test against the server the config names. ICMP ping runs the system's ping command,
     * which a phone has and this machine may not: it is left out here. The website task loads the
     * test page into the app's WebView.
     */
    private void speedTest() throws Exception {
        // The listener counts ended down on finish, on cancel and on not starting, so each of
        // these ends the wait.
        SpeedListener listener = new SpeedListener();
        SpeedTestBuilder builder = new SpeedTestBuilder(context, listener);
        builder.setDownloadEnabled(true);
        builder.setUploadEnabled(true);
        builder.setPingHttpEnabled(true);
        builder.setPingIcmpEnabled(false);
        builder.setWebPageTestEnabled(true);
        builder.setSpeedTestThroughputCalculationMethod(ThroughputCalculationMethod.SKIP_BEST10_WORST40);
        SpeedTest speedTest = builder.build();
        out.println("speed test started: " + speedTest.startSpeedtest());
        // 30 s, three times the default, for a run of download, upload, HTTP ping and website
        // tasks.
        await(listener.ended, 30);
        // The results are read once the test has ended or 30 s have passed, whichever comes first.
        out.println("speed test " + speedTest.getUniqueSpeedTestId() + " at " + speedTest.getTimestamp()
                + ", server " + speedTest.getSpeedtestServerURL(SpeedTest.TaskType.DOWNLOAD));
        out.println("download: " + speedTest.getDLResult() + ", upload: " + speedTest.getULResult());
        out.println("HTTP ping: " + speedTest.getHttpPingResult() + ", ICMP ping: " + speedTest.getPingResult()
                + ", website: " + speedTest.getWebResult());
    }

    private void speedTestHistory() {
        List<SpeedTestEntry> entries = SpeedTestHistory.getSpeedTests();
        out.println("speed tests in the history: " + entries.size());
        if (!entries.isEmpty()) {
            // The first entry is fetched again by its time stamp before being deleted. The count
            // printed after it shows the deletion.
            SpeedTestEntry entry = SpeedTestHistory.getEntryByTimestamp(entries.get(0).getTime());
            out.println("entry of " + entry.getTime() + ": down " + entry.getDownlinkThroughput() + " kbit/s, up "
                    + entry.getUplinkThroughput() + " kbit/s, HTTP ping " + entry.getHttpPingMin() + " ms, website "
                    + entry.getWebsiteLoadingTimeSeconds() + " s");
            SpeedTestHistory.deleteSpeedTestEntry(entry);
            out.println("after deleting it: " + SpeedTestHistory.getSpeedTests().size());
        }
        // This runs in both branches, including when the history was already empty.
        SpeedTestHistory.clearSpeedTests();
    }

    /** At most one upload in 15 minutes: skipped, failed or sent. */
    private void uploadMeasurements() throws Exception {
        // One count: whichever callback comes first ends the wait. A later one counts down a latch
        // already at zero, which does nothing.
        CountDownLatch done = new CountDownLatch(1);
        NetPerformContext.uploadMeasurements(new NetPerformContext.MessageTransmissionListener() {
            @Override public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
                out.println("upload: failed " + reason + " " + message);
                done.countDown();
            }
            @Override public void onTransmissionSkipped(long millisUntilReadyToReportAgain) {
                out.println("upload: skipped, ready again in " + millisUntilReadyToReportAgain + " ms");
                done.countDown();
            }
            @Override public void onTransmissionSuccess() {
                out.println("upload: sent");
                done.countDown();
            }
        });
        await(done);
    }

    private void personalization() throws Exception {
        StateListener listener = new StateListener("startPersonalized");
        // Start, update and stop run in this order, each awaited. Each gets a fresh StateListener
        // because a listener's latch is spent after one answer.
        NetPerformContext.startPersonalized(listener, "+4912345678");
        await(listener.called);
        out.println("personalized: " + NetPerformContext.isPersonalized());
        listener = new StateListener("updatePhoneNumber");
        NetPerformContext.updatePhoneNumber(listener, "+4987654321");
        await(listener.called);
        listener = new StateListener("stopPersonalized");
        NetPerformContext.stopPersonalized(listener, true);
        await(listener.called);
        out.println("personalized: " + NetPerformContext.isPersonalized() + ", user id: " + NetPerformContext.getUserID());
    }

    /**
     * Both the current reset and the deprecated resetUserID are called. Neither is awaited, so
     * their listeners print whenever a later await or mainThread.run() drives the main loop.
     */
    @SuppressWarnings("deprecation")
    private void resetUserId() {
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override public void onUserIDChanged(String newUserID) { out.println("resetUserId: new user id " + newUserID); }
            @Override public void onError(Error error) { out.println("resetUserId: error " + error); }
        });
        boolean started = NetPerformContext.resetUserID(new NetPerformContext.ResetUserIDListener() {
            @Override public void onUserIDChanged(String newUserID) { out.println("resetUserID: new user id " + newUserID); }
            @Override public void onResetFailed() { out.println("resetUserID: failed"); }
        });
        out.println("resetUserID started: " + started);
    }

    /** Both go out with the next report. */
    private void customData() {
        NetPerformComponent.updateComponentInfo("1.0", 1);
        out.println("custom data enabled: " + DataCollector.isCustomDataCollectionEnabled()
                + ", added: " + DataCollector.addCustomDataToNextMessage("demo.key", "value"));
    }

    /** What the app's push services hand it: the ids, and messages with the SDK's key. */
    private void pushConnectors() {
        // Both push messages carry the key "netperform".
        out.println("FCM id stored: " + FCMConnector.updateInstanceId("fcm-instance-1")
                + ", message handed on: " + FCMConnector.forwardRemoteMessageData(
                        Collections.singletonMap("netperform", "fcm message")));
        Bundle push = new Bundle();
        push.putString("netperform", "airship message");
        out.println("Airship ids stored: " + UAirshipConnector.updateUser("channel-1", "user-1")
                + ", message handed on: " + UAirshipConnector.forwardPushBundle(push));
    }

    private void incidentTicket() {
        // The manager is built on the core's data collector.
        IncidentManager incidents = new IncidentManager(TMCoreMediator.getDataCollector());
        IncidentTicket ticket = new IncidentTicket();
        ticket.setTimestamp(System.currentTimeMillis());
        ticket.setLatitude(52.52);
        ticket.setLongitude(13.40);
        ticket.setAlarmId(1);
        ticket.setComment("no data");
        // The ticket goes onto the manager's list before it is recorded. The count printed is the
        // size of that list.
        incidents.getTickets().add(ticket);
        incidents.recordTicket(ticket);
        out.println("incident ticket " + ticket.getTicketId() + " recorded, open tickets: " + incidents.getTickets().size());
    }

    /** The quality at a place, handed to the listeners of a QualityNotifier. */
    private void qualityRequest() throws Exception {
        // Released by the notifier's listener, by a response that does not parse, or by a failed
        // request.
        CountDownLatch done = new CountDownLatch(1);
        QualityNotifier notifier = new QualityNotifier();
        notifier.addListener(new QualityRequest.QosListener() {
            // Reached only through notifier.notifyListeners, after a response has parsed and been
            // saved.
            @Override public void onQosResult(QosData qosdata) {
                out.println("quality notified");
                done.countDown();
            }
            @Override public void onSuccess(JSONObject data) { }
            @Override public void onFailure() { }
        });
        // The coordinates are the same ones NetPerformExampleRun has the server's feedback keep.
        new QualityRequest().requestSpeedTest(new QualityRequest.ResponseListener() {
            @Override public void onSuccess(JSONObject data) {
                out.println("quality: " + data);
                QosData qos = new QosData();
                if (qos.parse(data)) {
                    qos.save(data, context);
                    notifier.notifyListeners(qos);
                } else {
                    done.countDown();
                }
            }
            @Override public void onFailure() {
                out.println("quality: failed");
                done.countDown();
            }
        }, 52.52, 13.40, 0);
        await(done);
    }

    /** Runs the main thread until the SDK has answered, for 10 s at most. */
    private void await(CountDownLatch latch) throws InterruptedException {
        await(latch, 10);
    }

    private void await(CountDownLatch latch, int seconds) throws InterruptedException {
        // The deadline uses nanoTime, which a change of the wall clock does not move.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // The main thread runs at least once, then again every 20 ms until the latch opens or time
        // is up, so the SDK's posted answers get delivered.
        do {
            mainThread.run();
        } while (!latch.await(20, TimeUnit.MILLISECONDS) && System.nanoTime() < end);
        // One more run after the latch opens, so whatever the answering callback posted is
        // processed too.
        mainThread.run();
    }

    private void permissions() {
        out.println("permissions granted: " + Permissions.hasRequiredPermissionsGranted()
                + ", not granted: " + Arrays.toString(Permissions.getRequiredPermissionsNotGranted())
                + ", usage access: " + Permissions.getUsageAccessState());
    }

    private void dataRequests() throws InterruptedException {
        NetPerformData data = NetPerformData.getInstance();
        out.println("data coverage: " + data.getDataCoverage() + " %, network coverage: " + data.getNetworkCoverage()
                + " %, call success: " + data.getCallSuccessRatio() + " %, outgoing calls today: "
                + data.getCallDurationOutgoingToday() + " s");
        out.println("today mobile: " + data.getDataUsageMobileToday() + " B, Wi-Fi: " + data.getDataUsageWifiToday() + " B");
        // Seven counts for the seven request calls with lambdas below. The two top-ten requests
        // are not counted. If one of the seven never answers, the wait ends after 10 s.
        CountDownLatch answers = new CountDownLatch(7);
        data.requestDataUsageMobilePast30Days(days -> answer(answers, "mobile bytes per day", days));
        data.requestDataUsageWifiPast30Days(days -> answer(answers, "Wi-Fi bytes per day", days));
        data.requestCallDurationOutgoingPast30Days(days -> answer(answers, "outgoing call seconds per day", days));
        data.requestCallDurationIncomingPast30Days(days -> answer(answers, "incoming call seconds per day", days));
        data.requestBatteryUsage(usages -> answer(answers, "battery records", usages), 7);
        // lastEntry is the entry with the highest key of the per-day map.
        data.requestRATSharePerDay(shares -> answer(answers, "RAT share per day, today 4G %",
                shares.lastEntry().getValue().getPercentage4G()), 7, RadioAccessTechnology.MOBILE_AND_WIFI);
        data.requestRATShareAverages(share -> answer(answers, "RAT share average, 4G %", share.getPercentage4G()), 7,
                RadioAccessTechnology.MOBILE_ONLY);
        data.requestTopTenAppsMobile(new TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { out.println("top ten mobile: " + apps); }
            @Override public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) { out.println("top ten: " + reason); }
        });
        // This prints what cancelRequest returns. The listener prints "cancelled, yet" if an
        // answer still arrives.
        out.println("Wi-Fi top ten cancelled: " + data.requestTopTenAppsWifi(new TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { out.println("cancelled, yet: " + apps); }
            @Override public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) { }
        }).cancelRequest());
        await(answers);
        // The resets come after the wait, so every answer above was taken before them.
        data.resetNetworkCounters();
        data.resetAllCounters();
        out.println("after the resets, network coverage: " + data.getNetworkCoverage() + ", mobile today: "
                + data.getDataUsageMobileToday() + " B");
    }

    private void answer(CountDownLatch answers, String what, Object answer) {
        // A per-day map is shortened to its size and its last value, e.g. "30 entries, last 1234".
        // Other answers print as they are.
        if (answer instanceof TreeMap) {
            TreeMap<?, ?> days = (TreeMap<?, ?>) answer;
            answer = days.size() + " entries" + (days.isEmpty() ? "" : ", last " + days.lastEntry().getValue());
        }
        out.println(what + ": " + answer);
        answers.countDown();
    }

    private void events() {
        // The listener is added before the questionnaire is sent, so events from that send can
        // reach it.
        NetPerformContext.addEventListener(event -> out.println("event: " + event.getType() + " "
                + event.getNotificationTitle() + " " + event.getEventContent()));
        NetPerformEvent questionnaire = new NetPerformEvent();
        questionnaire.setType(NetPerformEvent.Type.QUESTIONNAIRE);
        questionnaire.setEventContent("{\"qnn\":1,\"answers\":[4]}");
        questionnaire.sendEventToServer();
        out.println("questionnaire answers sent");
    }

    private void scheduling() {
        Scheduler scheduler = Scheduler.create();
        scheduler.addListener(id -> out.println("alarm " + id));
        // Alarm 11 fires once after 60000 ms (1 minute). Alarm 12 repeats every 15 * 60000 =
        // 900000 ms (15 minutes).
        scheduler.scheduleOnce(11, 60000);
        scheduler.schedulePeriodic(12, 15 * 60000);
        out.println("scheduler: " + scheduler.getClass().getSimpleName() + " has alarms 11 and 12");
        scheduler.cancel();
    }

    private void hostedComponents() {
        // One main-thread run after binding lets a bind posted to the main loop complete before
        // the flag is read.
        NetPerformService.bind(context);
        mainThread.run();
        out.println("service bound; carrier service bound: " + NetPerformService.isCarrierServiceBound());
    }

    private class SpeedListener implements SpeedTestListener {
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * Created on the first call, then handed out again on every later call.
         */
        private WebView webView;

        @Override public void onSpeedtestServerRequestDidStart() { out.println("speed test: server request"); }
        @Override public void onSpeedtestServerRequestDidFinish() { out.println("speed test: server request done"); }
        @Override public void onSpeedtestDidStart(String testId) { out.println("speed test: started " + testId); }
        @Override public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) { out.println("speed test: " + taskType); }
        /**
         * Per-sample progress is ignored; only starts and finishes print.
         */
        @Override public void onSpeedtestTask(SpeedTest.TaskType taskType, double value, double progress) { }
        @Override public void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result) { out.println("speed test: " + taskType + " done, valid " + result.isValid()); }

        @Override
        public void onSpeedtestDidFinish(String testId) {
            out.println("speed test: finished");
            ended.countDown();
        }

        @Override
        public void onSpeedtestDidCancel(String testId, CancelReason reason) {
            out.println("speed test: cancelled, " + reason);
            ended.countDown();
        }

        @Override
        public void onSpeedTestDidNotStart(SkipReason reason) {
            out.println("speed test: not started, " + reason);
            ended.countDown();
        }

        @Override
        public WebView getWebView() {
            if (webView == null) {
                webView = new WebView(context);
            }
            return webView;
        }
    }

    /**
     * One latch per call. Any callback, error included, releases it, so a listener serves a single
     * call.
     */
    private class StateListener implements NetPerformStateListener {
        private final String call;
        final CountDownLatch called = new CountDownLatch(1);

        StateListener(String call) {
            this.call = call;
        }

        private void answer(String what) {
            out.println(call + ": " + what);
            called.countDown();
        }

        @Override public void onStarted() { answer("started"); }
        @Override public void onStopped() { answer("stopped"); }
        @Override public void onPersonalizedStarted() { answer("personalized started"); }
        @Override public void onPersonalizationUpdated() { answer("personalization updated"); }
        @Override public void onPersonalizedStopped() { answer("personalized stopped"); }
        @Override public void onError(Error errorId) { answer("error " + errorId); }
    }
}
