package com.ixvoza.netperform;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixvoza.netperform.data.DataCollector;
import com.ixvoza.netperform.data.NetPerformComponent;
import com.ixvoza.netperform.push.FCMConnector;
import com.ixvoza.netperform.push.UAirshipConnector;
import com.obmebex.feedback.IncidentManager;
import com.obmebex.feedback.IncidentTicket;
import com.obmebex.feedback.QosData;
import com.obmebex.feedback.QualityRequest;
import com.tm.config.SdkUnderTest;
import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that send, as a host app calls them, against the stand-in backend: each test starts
 * collection (which sends the opt-in record) and looks at what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingJobsTest {

    private static final long WAIT_MS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private StandInServer server;

    @Before
    public void startCollecting() throws Exception {
        NetPerformContext netPerform = SdkUnderTest.create(true);
        // personalisation asks for it
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // as on a phone, the active mobile network names its subtype (Robolectric's names none)
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        server = new StandInServer();
        server.start();
        netPerform.init();
        NetPerformContext.start(new StateListener());
        assertEquals("started", next());
        assertNotNull(server.reports.await("OptInOut{1|", 0, WAIT_MS));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadMeasurementsSendsThenSkipsAndKeepsFailedMessagesForLater() throws Exception {
        TMCoreMediator.getDataUsageState().setLt(0);
        DataCollector.addCustomDataToNextMessage("demo.key", "value");
        NetPerformComponent.updateComponentInfo("1.0", 7);
        NetPerformContext.uploadMeasurements(new UploadListener());
        assertEquals("success", next());
        String report = server.reports.await("MPSH{v{1}ext.demo.key{" + base64("value") + "}", 1, WAIT_MS);
        assertTrue(report.contains("npcomp{vn{1.0}vc{7}}"));

        NetPerformContext.uploadMeasurements(new UploadListener());
        assertTrue(next().startsWith("skipped"));

        TMCoreMediator.getDataUsageState().setLt(0);
        server.reports.refuse(1);
        NetPerformContext.uploadMeasurements(new UploadListener());
        assertEquals("failed SERVER_ERROR", next());
        int count = server.reports.received().size();
        TMCoreMediator.getDataUsageState().setLt(0);
        NetPerformContext.uploadMeasurements(new UploadListener());
        assertEquals("success", next());
        // the refused report goes again after this one, behind the short device header
        assertNotNull(server.reports.await("}hd{", count, WAIT_MS));
    }

    @Test
    public void aReportGoesByItselfWhenTheLastIsTheIntervalOld() throws Exception {
        DataCollector.addCustomDataToNextMessage("periodic", "1");
        // on mobile data a report is due 30 hours after the last
        TMCoreMediator.getDataUsageState().setLt(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(30));
        // the service's prompt while collecting (a battery broadcast) asks for ACTIVE again
        TMCoreMediator.getStateController().activate();
        assertNotNull(server.reports.await("ext.periodic{", 1, WAIT_MS));
    }

    @Test
    public void personalizationIsReportedStartedUpdatedAndStopped() throws Exception {
        String userId = NetPerformContext.getUserID();
        NetPerformContext.startPersonalized(new StateListener(), "+4912345678");
        assertEquals("personalized started", next());
        assertTrue(NetPerformContext.isPersonalized());
        assertTrue(server.reports.await("}t{8}s{", 0, WAIT_MS).contains("y3{" + base64("+4912345678") + "}"));

        NetPerformContext.updatePhoneNumber(new StateListener(), "+4987654321");
        assertEquals("personalization updated", next());
        assertTrue(server.reports.await("}t{9}s{", 0, WAIT_MS).contains("y3{" + base64("+4987654321") + "}"));

        NetPerformContext.stopPersonalized(new StateListener(), true);
        assertEquals("personalized stopped", next());
        assertNotNull(server.reports.await("}t{7}s{", 0, WAIT_MS));
        assertFalse(NetPerformContext.isPersonalized());
        assertNotEquals(userId, NetPerformContext.getUserID());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void resetUserIdGivesTheNextReportsANewId() throws Exception {
        String userId = NetPerformContext.getUserID();
        NetPerformContext.resetUserId(new NetPerformContext.UserIdChangeListener() {
            @Override public void onUserIDChanged(String newUserID) { answers.add(newUserID); }
            @Override public void onError(Error error) { answers.add(error.name()); }
        });
        String newId = next();
        assertNotEquals(userId, newId);
        assertEquals(newId, NetPerformContext.getUserID());
        assertTrue(NetPerformContext.resetUserID(new NetPerformContext.ResetUserIDListener() {
            @Override public void onUserIDChanged(String newUserID) { answers.add(newUserID); }
            @Override public void onResetFailed() { answers.add("failed"); }
        }));
        String deprecatedId = next();
        assertNotEquals(newId, deprecatedId);
        NetPerformContext.stop(new StateListener());
        assertNotNull(server.reports.await("sid{" + deprecatedId + "}", 1, WAIT_MS));
    }

    @Test
    public void pushIdsAndMessagesReachTheNextReport() throws Exception {
        assertTrue(FCMConnector.updateInstanceId("fcm-1"));
        assertTrue(UAirshipConnector.updateUser("channel-1", "user-1"));
        assertFalse(FCMConnector.forwardRemoteMessageData(Collections.singletonMap("other", "x")));
        assertTrue(FCMConnector.forwardRemoteMessageData(Collections.singletonMap("netperform", "from fcm")));
        Bundle push = new Bundle();
        push.putString("netperform", "from airship");
        assertTrue(UAirshipConnector.forwardPushBundle(push));
        TMCoreMediator.getDataUsageState().setLt(0);
        NetPerformContext.uploadMeasurements(new UploadListener());
        assertEquals("success", next());
        String report = server.reports.await("msg{from airship}", 1, WAIT_MS);
        assertTrue(report.contains("msg{from fcm}"));
        assertTrue(report.contains("uaChnId{" + base64("channel-1") + "}uaNamUsr{" + base64("user-1")
                + "}fcmInstanceId{" + base64("fcm-1") + "}"));
    }

    @Test
    public void incidentTicketsAreReportedAndQualityIsAnsweredForThePlace() throws Exception {
        IncidentManager incidents = new IncidentManager(TMCoreMediator.getDataCollector());
        IncidentTicket ticket = new IncidentTicket();
        ticket.setTimestamp(System.currentTimeMillis());
        incidents.getTickets().add(ticket);
        incidents.recordTicket(ticket);
        assertTrue(server.reports.await("IncidentTicket{ticket_id{" + ticket.getTicketId() + "}", 1, WAIT_MS).startsWith("tx{c{"));
        assertEquals(1, new IncidentManager(TMCoreMediator.getDataCollector()).getTickets().size());

        server.feedback.keep(52.52, 13.40, "cov", 0.8, 0.1);
        BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
        QualityRequest.ResponseListener listener = new QualityRequest.ResponseListener() {
            @Override public void onSuccess(JSONObject data) { replies.add(data); }
            @Override public void onFailure() { replies.add(new JSONObject()); }
        };
        new QualityRequest().requestSpeedTest(listener, 52.521, 13.401, 0);
        assertTrue(new QosData().parse(replies.poll(WAIT_MS, TimeUnit.MILLISECONDS)));
    }

    @Test
    public void heartbeatRunsWhileTheServerKeepsItActive() throws Exception {
        server.reports.answerConfig(1963081302L);
        TMCoreMediator.getDataUsageState().setLt(0);
        NetPerformContext.uploadMeasurements(new UploadListener());
        // the reply to the report switches the heartbeat on; the reply to the first heartbeat
        // names no config, which switches it off again
        assertTrue(server.reports.await("}t{4}s{", 1, WAIT_MS).contains("hb{v{1}state{2}"));
        assertTrue(server.reports.await("}t{6}s{", 1, WAIT_MS).contains("hb{v{1}state{0}"));
        assertFalse(AppPrefs.isHeartBeatState());
    }

    @Test
    public void configAndTaskDefinitionNamedInAReplyAreDownloaded() throws Exception {
        server.downloads.publishConfig(new JSONObject("{\"header.os\":\"android\",\"header.version\":3,"
                + "\"core.config.sdk.compat\":\"5.1\",\"core.config.id\":2,\"core.lz.01\":\"http://127.0.0.1:8089\"}"));
        long now = System.currentTimeMillis();
        server.downloads.publishTasks(5, new JSONArray("[{\"type\":\"event_task\",\"name\":\"t\",\"id\":\"task-1\","
                + "\"start_long\":" + now + ",\"dur_min\":60}]"));
        server.reports.answerConfig(2);
        server.reports.answerTaskDef(5);
        TMCoreMediator.getDataUsageState().setLt(0);
        NetPerformContext.uploadMeasurements(new UploadListener());
        assertEquals("success", next());
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT_MS);
        while (AppPrefs.getTaskDefId() != 5 && System.nanoTime() < end) {
            Thread.sleep(20);
        }
        assertEquals(2, TMCoreMediator.getSettings().getConfigId());
        assertEquals(5, AppPrefs.getTaskDefId());
        assertEquals("task-1", TMCoreMediator.getDataCollector().loadScheduledTasks(now, now + 1)[0].id);
    }

    /** The next answer of a listener, while the main thread runs what the SDK posts to it. */
    private String next() throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(WAIT_MS);
        String answer;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            answer = answers.poll(20, TimeUnit.MILLISECONDS);
        } while (answer == null && System.nanoTime() < end);
        return answer;
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    private class UploadListener implements NetPerformContext.MessageTransmissionListener {
        @Override public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String message) {
            answers.add("failed " + reason);
        }
        @Override public void onTransmissionSkipped(long millisUntilReadyToReportAgain) {
            answers.add("skipped " + millisUntilReadyToReportAgain);
        }
        @Override public void onTransmissionSuccess() { answers.add("success"); }
    }

    private class StateListener implements NetPerformStateListener {
        @Override public void onStarted() { answers.add("started"); }
        @Override public void onStopped() { answers.add("stopped"); }
        @Override public void onPersonalizedStarted() { answers.add("personalized started"); }
        @Override public void onPersonalizationUpdated() { answers.add("personalization updated"); }
        @Override public void onPersonalizedStopped() { answers.add("personalized stopped"); }
        @Override public void onError(Error errorId) { answers.add("error " + errorId); }
    }
}
