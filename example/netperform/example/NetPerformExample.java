package netperform.example;

import android.content.Context;
import android.webkit.WebView;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.NetPerformContext.Permissions;
import com.ixvoza.netperform.NetPerformStateListener;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestBuilder;
import com.ixvoza.netperform.speedtest.SpeedTestListener;
import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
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
        NetPerformContext netPerform = new NetPerformContext(context, "netperform_local.cfg");
        netPerform.enableDeveloperLogging(true);
        netPerform.init();
        out.println("production config: " + NetPerformContext.isUsingProductionConfig());

        NetPerformContext.start(new StateListener("start"));
        mainThread.run();
        out.println("collecting: " + NetPerformContext.isDataCollectionActive()
                + ", opted in: " + NetPerformContext.isOptedIn()
                + ", disabled remotely: " + NetPerformContext.isDisabledRemotely());
        out.println("user id: " + NetPerformContext.getUserID());
        permissions();
        speedTest();
        speedTestHistory();

        NetPerformContext.stop(new StateListener("stop"));
        mainThread.run();
        out.println("collecting: " + NetPerformContext.isDataCollectionActive());
    }

    /**
     * A speed test against the server the config names. ICMP ping runs the system's ping command,
     * which a phone has and this machine may not: it is left out here. The website task loads the
     * test page into the app's WebView.
     */
    private void speedTest() throws Exception {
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
        long end = System.currentTimeMillis() + 30000;
        while (!listener.ended.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            mainThread.run();
        }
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
            SpeedTestEntry entry = SpeedTestHistory.getEntryByTimestamp(entries.get(0).getTime());
            out.println("entry of " + entry.getTime() + ": down " + entry.getDownlinkThroughput() + " kbit/s, up "
                    + entry.getUplinkThroughput() + " kbit/s, HTTP ping " + entry.getHttpPingMin() + " ms, website "
                    + entry.getWebsiteLoadingTimeSeconds() + " s");
            SpeedTestHistory.deleteSpeedTestEntry(entry);
            out.println("after deleting it: " + SpeedTestHistory.getSpeedTests().size());
        }
        SpeedTestHistory.clearSpeedTests();
    }

    private void permissions() {
        out.println("permissions granted: " + Permissions.hasRequiredPermissionsGranted()
                + ", not granted: " + Arrays.toString(Permissions.getRequiredPermissionsNotGranted())
                + ", usage access: " + Permissions.getUsageAccessState());
    }

    private class SpeedListener implements SpeedTestListener {
        final CountDownLatch ended = new CountDownLatch(1);
        private WebView webView;

        @Override public void onSpeedtestServerRequestDidStart() { out.println("speed test: server request"); }
        @Override public void onSpeedtestServerRequestDidFinish() { out.println("speed test: server request done"); }
        @Override public void onSpeedtestDidStart(String testId) { out.println("speed test: started " + testId); }
        @Override public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) { out.println("speed test: " + taskType); }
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

    private class StateListener implements NetPerformStateListener {
        private final String call;

        StateListener(String call) {
            this.call = call;
        }

        @Override public void onStarted() { out.println(call + ": started"); }
        @Override public void onStopped() { out.println(call + ": stopped"); }
        @Override public void onPersonalizedStarted() { out.println(call + ": personalized started"); }
        @Override public void onPersonalizationUpdated() { out.println(call + ": personalization updated"); }
        @Override public void onPersonalizedStopped() { out.println(call + ": personalized stopped"); }
        @Override public void onError(Error errorId) { out.println(call + ": error " + errorId); }
    }
}
