package com.tm.report;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tm.common.DataHelper;
import com.tm.config.SdkUnderTest;
import com.tm.config.TMCoreMediator;
import com.tm.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The transmitter's rules for messages it could not send: which it keeps, for how long, how often
 * it tries them again and how many go after a message that was sent. Each transmission runs here
 * on the test's thread, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTransmitterTest {

    private static final long DAY_MS = 24L * 3600L * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private DataHelper db;

    @Before
    public void createCore() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI, "");
        server = new StandInServer();
        server.start();
        SdkUnderTest.create(false);
        db = TMCoreMediator.getDataCollector();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void keepsAtMostThirtyFailedMessagesForThirtyDays() {
        server.reports.refuse(Integer.MAX_VALUE);
        ReportConfig old = new ReportConfig().setPayload(MessageEncoder.encodeForStorage("old"));
        db.insertTxMessage(old.setTimestamp(System.currentTimeMillis() - 31 * DAY_MS));
        send("first");
        assertEquals(1, db.countTxMessageRows());
        assertEquals(1, AppPrefs.getTxCounters().droppedCount);
        for (int i = 0; i < 30; i++) {
            send("message " + i);
        }
        assertEquals(30, db.countTxMessageRows());
        assertEquals(2, AppPrefs.getTxCounters().droppedCount);
        assertEquals(31, AppPrefs.getTxCounters().failedCount);
    }

    @Test
    public void afterASentMessageTwentyStoredGoOnWifiAndFiveOtherwise() {
        server.reports.refuse(25);
        for (int i = 0; i < 25; i++) {
            send("message " + i);
        }
        connect(ConnectivityManager.TYPE_MOBILE, "LTE");
        send("sent on mobile");
        assertEquals(6, server.reports.received().size());
        assertEquals(20, db.countTxMessageRows());
        connect(ConnectivityManager.TYPE_WIFI, "");
        send("sent on wifi");
        assertEquals(27, server.reports.received().size());
        assertEquals(0, db.countTxMessageRows());
    }

    @Test
    public void aStoredMessageIsTriedThreeTimesInAll() {
        server.reports.refuse(Integer.MAX_VALUE);
        send("message");
        // a message without payload sends the stored ones
        new MessageTransmitter(new ReportConfig()).run();
        assertEquals(1, db.countTxMessageRows());
        new MessageTransmitter(new ReportConfig()).run();
        assertEquals(0, db.countTxMessageRows());
        assertEquals(1, AppPrefs.getTxCounters().droppedCount);
    }

    @Test
    public void aNewCoreReadsTheTimeOfTheLastReport() throws Exception {
        new MessageTransmitter(new ReportConfig().setPayload("report")).run();
        long reportTime = TMCoreMediator.getDataUsageState().getLt();
        assertNotEquals(0, reportTime);
        SdkUnderTest.create(false);
        assertEquals(reportTime, TMCoreMediator.getDataUsageState().getLt());
    }

    private void send(String text) {
        new MessageTransmitter(new ReportConfig().setForceSessionId(false).setPayload(text)).run();
    }

    private void connect(int type, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        info.setSubtype(0, subtypeName);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }
}
