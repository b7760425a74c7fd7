package com.tm.config;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.device.ServiceRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK in this app under Robolectric, set up as a host app does it: the context from the config
 * asset, the permissions a user grants, and a device's active network (Robolectric's has no subtype
 * name, which a device always gives).
 */
public final class SdkUnderTest {

    private SdkUnderTest() {
    }

    public static NetPerformContext create(boolean grantPermissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The platform registry and the preferences are kept for the process; Robolectric gives
        // each test a new app.
        ReflectionHelpers.setStaticField(ServiceRegistry.class, "instance", null);
        ReflectionHelpers.setStaticField(Class.forName("com.tm.prefs.PrefsStore"), "prefs", null);
        if (grantPermissions) {
            grantPermissions();
        }
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo().setSubtype(0, "");
        return new NetPerformContext(app, "netperform_local.cfg");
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
        netPerform.init();
        NetPerformContext.start(null);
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

    /** Runs the main looper until the answer posted there has come, 10 s at most. */
    public static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            idle();
            Thread.sleep(10);
        }
        return answer.get();
    }
}
