package com.ixvoza.netperform.speedtest;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.speedtest.history.SpeedTestEntry;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;
import com.ixvoza.netperform.speedtest.result.TaskResult;
import com.tm.config.SdkUnderTest;
import com.tm.speedtest.SpeedTestController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The speed test a host app builds and starts, run against the stand-in speed-test server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NetPerformContext netPerform;
    private StandInServer server;

    @Before
    public void createSdk() throws Exception {
        netPerform = SdkUnderTest.create(true);
        // The network here is LTE with MCC 262 and MNC 02, which the environment checks below
        // expect.
        SdkUnderTest.onLteNetworkOf26202();
    }

    @After
    public void stopSdk() {
        SdkUnderTest.stop();
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        server = new StandInServer();
        server.start();
    }

    @Test
    public void runsTheEnabledTasksInOrderAndGivesWhatWasMeasured() throws Exception {
        startServer();
        SdkUnderTest.start(netPerform);
        Listener listener = new Listener();
        SpeedTestBuilder builder = new SpeedTestBuilder(app, listener);
        builder.setDownloadEnabled(true);
        builder.setUploadEnabled(true);
        builder.setPingHttpEnabled(true);
        // ICMP ping is tested on its own below, since the machine may have no ping command.
        builder.setPingIcmpEnabled(false);
        builder.setWebPageTestEnabled(true);
        SpeedTest test = builder.build();

        assertTrue(test.startSpeedtest());
        // Runs the main loop for up to 20 s, until a finish, cancel or not-started callback.
        SdkUnderTest.runMainLoopUntil(listener::ended, 20000);

        // The test id passed to the start and finish callbacks is the test's timestamp as a
        // string.
        String id = Long.toString(test.getTimestamp());
        assertEquals(Arrays.asList("server request start", "server request finish", "start " + id,
                "task start DOWNLOAD", "task finish DOWNLOAD", "task start UPLOAD", "task finish UPLOAD",
                "task start PING_HTTP", "task finish PING_HTTP", "task start WEBSITE", "task finish WEBSITE",
                "finish " + id), listener.events);
        // Progress is a fraction of the task, above 0 and at most 1.
        assertTrue(listener.downloadProgress > 0 && listener.downloadProgress <= 1);
        assertTrue(listener.downloadThroughput > 1);
        for (TaskResult result : Arrays.asList(test.getDLResult(), test.getULResult(),
                test.getHttpPingResult(), test.getWebResult())) {
            assertTrue(result.isValid());
        }
        // the stand-in paces each connection at 16 Mbit/s, so the download lasts long enough to be
        // measured, and so does the upload, whose limit is more than loopback's socket buffers take
        assertTrue(test.getDLResult().getThroughput() > 0);
        assertTrue(test.getULResult().getThroughput() > 0);
        assertEquals("262", test.getDLResult().getEnvironmentStart().getMCC());
        assertEquals("02", test.getDLResult().getEnvironmentEnd().getMNC());
        // The server list used is the local server's.
        assertEquals("http://127.0.0.1:8089", test.getSpeedtestServerURL(SpeedTest.TaskType.DOWNLOAD));
        assertTrue(test.getUniqueSpeedTestId().startsWith("android_"));

        String report = server.reports.await("SpeedTestDL{", 0, 10000);
        assertTrue(report.contains("stType{manual}") && report.contains("SpeedTestUL{") && report.contains("PingHTTP{"));

        List<SpeedTestEntry> history = SpeedTestHistory.getSpeedTests();
        assertEquals(1, history.size());
        // History keeps the download throughput as an int, so it is compared with the truncated
        // value.
        assertEquals(test.getDLResult().getThroughput().intValue(), history.get(0).getDownlinkThroughput());
    }

    @Test
    public void icmpPingToLoopbackGivesItsResultOrEndsTheTestWhereNoPingCommandIs() throws Exception {
        startServer();
        SdkUnderTest.start(netPerform);
        Listener listener = new Listener();
        SpeedTestBuilder builder = new SpeedTestBuilder(app, listener);
        builder.setPingIcmpEnabled(true);
        SpeedTest test = builder.build();

        test.startSpeedtest();
        SdkUnderTest.runMainLoopUntil(listener::ended, 20000);

        assertTrue(listener.events.contains("task start PING_ICMP"));
        String end = listener.events.get(listener.events.size() - 1);
        // Which ending is expected depends on the machine: with no working ping the test is
        // cancelled with CANCELED_ERROR.
        if (machinePingsLoopback()) {
            assertEquals("finish " + test.getTimestamp(), end);
            assertTrue(test.getPingResult().isValid());
        } else {
            assertEquals("cancel CANCELED_ERROR", end);
        }
    }

    /**
     * Whether this machine's ping command answers for 127.0.0.1 when run as the SDK runs it, its
     * options in one argument.
     */
    private static boolean machinePingsLoopback() throws InterruptedException {
        try {
            // "-c 1" is one argument, as the SDK passes it, so a ping command that rejects it
            // counts as no ping.
            return new ProcessBuilder("ping", "-c 1", "127.0.0.1").redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor() == 0;
        } catch (IOException noPingCommand) {
            // No ping program to start.
            return false;
        }
    }

    @Test
    public void aCancelEndsTheTestWithOneCallback() throws Exception {
        startServer();
        SdkUnderTest.start(netPerform);
        Listener listener = new Listener();
        SpeedTestBuilder builder = new SpeedTestBuilder(app, listener);
        builder.setDownloadEnabled(true);
        builder.setUploadEnabled(true);
        SpeedTest test = builder.build();

        test.startSpeedtest();
        // Cancels only once the download has started, so the cancel meets a running task.
        SdkUnderTest.runMainLoopUntil(() -> listener.events.contains("task start DOWNLOAD"), 10000);
        test.cancelSpeedtest();
        // what the cancel leaves to come (the engine's end of the test, the download's stop) adds
        // no callback
        SdkUnderTest.runMainLoopUntil(() -> false, 1000);

        // The cancel callback follows the download's start directly, with no task finish in
        // between.
        assertEquals(Arrays.asList("task start DOWNLOAD", "cancel CANCELED_BY_USER"),
                listener.events.subList(listener.events.size() - 2, listener.events.size()));
        assertFalse(listener.events.contains("task start UPLOAD"));
    }

    @Test
    public void refusesWhenNotOptedInWithoutServerAndInRoaming() throws Exception {
        SdkUnderTest.start(netPerform);
        // Opted out, so the test is refused at once: startSpeedtest returns false and the callback
        // needs no main loop.
        NetPerformContext.stop(null);
        Listener optedOut = new Listener();
        assertFalse(new SpeedTestBuilder(app, optedOut).build().startSpeedtest());
        assertEquals(Arrays.asList("not started DATA_COLLECTION_INACTIVE"), optedOut.events);

        // no server list from the backend, and none in the config
        NetPerformContext.start(null);
        // Lets the restart take effect before the config is changed.
        SdkUnderTest.idle();
        // An empty server list, and the server is not running yet, so no speed-test server can be
        // found.
        SpeedTestController.getConfig().loadFromJson(new JSONObject("{\"core.st.servers\":[]}"));
        Listener noServer = new Listener();
        new SpeedTestBuilder(app, noServer).build().startSpeedtest();
        SdkUnderTest.runMainLoopUntil(noServer::ended, 10000);
        assertEquals("not started SERVER_NOT_AVAILABLE", noServer.events.get(noServer.events.size() - 1));

        // The server is up from here, so only roaming is left to refuse this test.
        startServer();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setIsNetworkRoaming(true);
        Listener roaming = new Listener();
        new SpeedTestBuilder(app, roaming).build().startSpeedtest();
        SdkUnderTest.runMainLoopUntil(roaming::ended, 10000);
        assertEquals("not started IN_ROAMING", roaming.events.get(roaming.events.size() - 1));
    }

    /** Records the callbacks; its WebView loads a page as a browser would. */
    private class Listener implements SpeedTestListener {
        final List<String> events = new ArrayList<>();
        double downloadThroughput;
        double downloadProgress;
        private WebView webView;

        boolean ended() {
            // Only finish, cancel and not-started end a test; anything else means callbacks are
            // still to come.
            return !events.isEmpty() && events.get(events.size() - 1).matches("(finish|cancel|not started).*");
        }

        @Override public void onSpeedtestServerRequestDidStart() { events.add("server request start"); }
        @Override public void onSpeedtestServerRequestDidFinish() { events.add("server request finish"); }
        @Override public void onSpeedtestDidStart(String testId) { events.add("start " + testId); }
        @Override public void onSpeedtestDidFinish(String testId) { events.add("finish " + testId); }
        @Override public void onSpeedtestDidCancel(String testId, CancelReason reason) { events.add("cancel " + reason); }
        @Override public void onSpeedtestTaskDidStart(SpeedTest.TaskType taskType) { events.add("task start " + taskType); }
        @Override public void onSpeedtestTaskDidFinish(SpeedTest.TaskType taskType, TaskResult result) { events.add("task finish " + taskType); }
        @Override public void onSpeedTestDidNotStart(SkipReason reason) { events.add("not started " + reason); }

        @Override
        public void onSpeedtestTask(SpeedTest.TaskType taskType, double value, double progress) {
            if (taskType == SpeedTest.TaskType.DOWNLOAD) {
                downloadThroughput = value;
                downloadProgress = progress;
            }
        }

        @Override
        public WebView getWebView() {
            if (webView == null) {
                // This WebView fetches the page itself and calls the client's start and finish
                // callbacks, so the website task sees a whole load.
                webView = new WebView(app) {
                    @Override
                    public void loadUrl(String url) {
                        super.loadUrl(url);
                        getWebViewClient().onPageStarted(this, url, null);
                        try (InputStream page = new URL(url).openStream()) {
                            page.readAllBytes();
                        } catch (Exception e) {
                            // A page that cannot be fetched fails the test at once.
                            throw new AssertionError(e);
                        }
                        getWebViewClient().onPageFinished(this, url);
                    }
                };
            }
            return webView;
        }
    }
}
