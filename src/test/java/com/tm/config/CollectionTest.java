package com.tm.config;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.runtime.NetPerformService;
import com.tm.concurrent.Schedulers;
import com.tm.monitor.BatteryListener;
import com.tm.monitor.ListenerRegistry;
import com.tm.networktype.NetworkTypeResolver;
import com.tm.trace.RatTraceLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The background collection that NetPerformContext.start begins: the tracers register with the
 * platform (Robolectric's shadows), record what it reports into the session and the database, and
 * are detached when collection stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    private Application app;
    private StandInServer server;

    @Before
    public void initSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer();
        server.start();
        // Initialized but not started, so each test decides when collection begins through
        // NetPerformContext.start.
        SdkUnderTest.create(true).init();
    }

    @After
    public void stopSdk() {
        SdkUnderTest.stop();
        server.stop();
    }

    @Test
    public void startRecordsWhatThePlatformReportsUntilStop() throws Exception {
        NetPerformContext.start(null);
        // Runs what start posted to the main looper before the state is read.
        idle();
        assertTrue(NetPerformContext.isDataCollectionActive());

        // Sticky, as the platform sends battery changes, so a receiver registered later still gets
        // the last value.
        app.sendStickyBroadcast(battery(42));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(new ServiceState());
        idle();
        // Work queued on the computation thread must land in the session before it is read.
        drainComputationThread();
        String report = sessionTrace();
        // The battery entry carries version 1 and the level 42 from the intent.
        assertTrue(report, report.contains("BAT{v{1}bi{") && report.contains("lv{42}"));
        assertTrue(report, report.contains("trigger{onWifiStateChanged}"));

        NetPerformContext.stop(null);
        idle();
        assertFalse(NetPerformContext.isDataCollectionActive());
        // After stop, the battery entry and one RAT trace entry are in the database.
        assertEquals(1, TMCoreMediator.getDataCollector().loadBattery().size());
        assertEquals(1, RatTraceLog.loadEntries(1).size());
        // Stop must unregister the receivers, or they would keep recording after collection ends.
        assertTrue(receiversFor(WifiManager.WIFI_STATE_CHANGED_ACTION).isEmpty());
        assertTrue(receiversFor(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED).isEmpty());
    }

    @Test
    public void aSecondSessionListensAgain() {
        NetPerformContext.start(null);
        idle();
        NetPerformContext.stop(null);
        idle();
        NetPerformContext.start(null);
        idle();
        // Disconnect and then connect, so the second session sees a wifi change.
        wifiNetwork(NetworkInfo.DetailedState.DISCONNECTED);
        wifiNetwork(NetworkInfo.DetailedState.CONNECTED);
        idle();
        String report = sessionTrace();
        // Shows that the second start registered the receivers again after stop removed them.
        assertTrue(report, report.contains("Wifi{"));
    }

    @Test
    public void theServicesBatteryPromptRunsTheConnectionTestOncePerHour() throws Exception {
        NetPerformContext.start(null);
        idle();
        Robolectric.buildService(NetPerformService.class).create();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        app.sendStickyBroadcast(battery(80));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        // The loop sleeps in real time and advances the main looper by a second each pass. It ends
        // when a connection test is stored or 20 s of real time pass.
        while (connectionTests() == 0 && System.nanoTime() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1, connectionTests());
        // The session records the test as a version 2 connection setup.
        assertTrue(sessionTrace().contains("ConnSetups{conn{v{2}"));

        // Only a minute later, still within the hour, so the next battery change must not start
        // another test.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        app.sendStickyBroadcast(battery(70));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, connectionTests());
    }

    @Test
    public void theFirstListenerRegistersTheReceiverAndTheLastRemovalUnregistersIt() {
        ListenerRegistry registry = TMCoreMediator.getInstance().getNetworkMonitor();
        List<Intent> heard = new ArrayList<>();
        BatteryListener first = heard::add;
        BatteryListener second = heard::add;
        registry.addBatteryListener(first);
        // Adding the same listener twice registers it once. The broadcast below is heard by first
        // and second only, giving 2.
        registry.addBatteryListener(first);
        registry.addBatteryListener(second);
        // Three adds share a single receiver.
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED).size());
        app.sendBroadcast(battery(50));
        idle();
        assertEquals(2, heard.size());

        registry.removeBatteryListener(first);
        // Removing first keeps the receiver, because second still listens.
        assertEquals(1, receiversFor(Intent.ACTION_BATTERY_CHANGED).size());
        registry.removeBatteryListener(second);
        // Removing the last listener unregisters the receiver.
        assertTrue(receiversFor(Intent.ACTION_BATTERY_CHANGED).isEmpty());
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private void wifiNetwork(NetworkInfo.DetailedState state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** What the next report takes from the session (TMCoreMediator.transmit). */
    private static String sessionTrace() {
        StringBuilder report = new StringBuilder();
        TMCoreMediator.getSession().appendTrace(report);
        return report.toString();
    }

    private static int connectionTests() {
        // Counts over every network scope.
        return TMCoreMediator.getDataCollector().countConnects(0, NetworkTypeResolver.NetworkScope.ALL);
    }

    private List<ShadowApplication.Wrapper> receiversFor(String action) {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Matches any registered receiver whose filter has the action.
            if (wrapper.intentFilter.hasAction(action)) {
                found.add(wrapper);
            }
        }
        return found;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Screen changes reach the listeners on the SDK's computation thread. */
    private static void drainComputationThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued after the work the test caused, so when the latch counts down, that earlier work
        // on the thread has run.
        Schedulers.computationThread().schedule(done::countDown);
        // Fails rather than hangs if the thread does not run the task within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
