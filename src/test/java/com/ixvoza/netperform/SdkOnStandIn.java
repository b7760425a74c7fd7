package com.ixvoza.netperform;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.tm.device.ServiceRegistry;
import com.tm.v.speedtest.ResultHistory;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test rule: the SDK created from the config asset on a phone on an LTE network of operator
 * 262/02, with the permissions a user grants, and the stand-in backend on loopback. The main
 * thread's loop runs with its clock following the wall clock, as on a device.
 */
public final class SdkOnStandIn extends ExternalResource {

    public Application app;
    private StandInServer server;

    @Override
    protected void before() throws Exception {
        forgetApp();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.CALL_PHONE);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity.getActiveNetworkInfo().setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("26202");
        shadowOf(telephony).setSimOperator("26202");
    }

    public StandInServer server() {
        return server;
    }

    public SdkOnStandIn startServer() throws Exception {
        server = new StandInServer();
        server.start();
        return this;
    }

    /** new NetPerformContext(..) and init(), as a host app does at its start. */
    public SdkOnStandIn init() throws Exception {
        new NetPerformContext(app, "netperform_local.cfg").init();
        return this;
    }

    /** Starts data collection and waits for it. */
    public SdkOnStandIn startCollection() {
        final boolean[] started = {false};
        NetPerformContext.start(new NetPerformStateListener() {
            @Override public void onStarted() { started[0] = true; }
            @Override public void onStopped() { }
            @Override public void onPersonalizedStarted() { }
            @Override public void onPersonalizationUpdated() { }
            @Override public void onPersonalizedStopped() { }
            @Override public void onError(Error errorId) { }
        });
        runMainLoopUntil(() -> started[0], 5000);
        return this;
    }

    /**
     * Runs the main thread's loop until the condition holds or the wall-clock time is up; the
     * clock of the loop advances by the time that passed.
     */
    public void runMainLoopUntil(BooleanSupplier done, long timeoutMs) {
        long last = System.currentTimeMillis();
        final long end = last + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            final long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Stops the stand-in; the next test's app starts from none of this one's. */
    @Override
    protected void after() {
        if (server != null) {
            server.stop();
        }
        forgetApp();
    }

    /**
     * The SDK keeps its platform registry (and the context it rebuilds it from), its preferences
     * and the store of the speed-test history for the process; here each test's app has its own.
     */
    private static void forgetApp() {
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "context", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SdkOnStandIn.class.getClassLoader(), "com.tm.prefs.PrefsStore"), "prefs", null);
        ReflectionHelpers.setStaticField(ResultHistory.class, "store", null);
    }
}
