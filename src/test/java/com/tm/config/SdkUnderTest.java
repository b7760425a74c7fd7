package com.tm.config;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.device.ServiceRegistry;
import com.tm.v.speedtest.ResultHistory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK in this app under Robolectric, set up as a host app does it: the context from the config
 * asset, the permissions a user grants, and a device's active network (Robolectric's has no subtype
 * name, which a device always gives).
 */
public final class SdkUnderTest {

    /**
     * Only static helpers; never instantiated.
     */
    private SdkUnderTest() {
    }

    /**
     * Builds the context without starting it; start() does init() and start().
     */
    public static NetPerformContext create(boolean grantPermissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The platform registry (and the context it is rebuilt from), the preferences and the store
        // of the speed-test history are kept for the process; Robolectric gives each test a new app.
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "context", null);
        ReflectionHelpers.setStaticField(Class.forName("com.tm.prefs.PrefsStore"), "prefs", null);
        ReflectionHelpers.setStaticField(ResultHistory.class, "store", null);
        if (grantPermissions) {
            grantPermissions();
        }
        // Needs an active network already in place; tests that set their own must do so before
        // calling this.
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().setSubtype(0, "");
        return new NetPerformContext(app, "netperform_local.cfg");
    }

    /** The active network as a phone on LTE of operator 262/02 names it. */
    public static void onLteNetworkOf26202() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setNetworkOperator("26202");
        shadowOf(telephony).setSimOperator("26202");
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }

    /** init() and start(): collection runs when this returns. */
    public static void start(NetPerformContext netPerform) throws Exception {
        // init() has to come before start().
        netPerform.init();
        NetPerformContext.start(null);
        // Runs the work that start posted to the main thread, so collection is running on return.
        idle();
    }

    /** stop(): collection ends and the session's listeners leave the platform. */
    public static void stop() {
        NetPerformContext.stop(null);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread's loop until the condition holds or the wall-clock time is up; the
     * clock of the loop advances by the time that passed, as on a device.
     */
    public static void runMainLoopUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Timeout and clock steps both use wall-clock time.
        long last = System.currentTimeMillis();
        final long end = last + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
            final long now = System.currentTimeMillis();
            // Advances the looper's clock by exactly the time since the last step, so no time is
            // counted twice.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Runs the main looper until the answer posted there has come, 10 s at most. */
    public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // 1000 rounds of 10 ms: about 10 s. Idles before sleeping, so an answer already posted
        // needs no wait. Returns null on timeout.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
