package netperform.example;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs NetPerformExample inside this app under Robolectric ("mvn -B -q -Pexample"), against the
 * stand-in backend on loopback, on Wi-Fi, with the permissions a user would grant.
 */
@RunWith(RobolectricTestRunner.class)
public class NetPerformExampleRun {

    @Test
    public void runExample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        // connected to Wi-Fi, as a device reports it (no subtype: an empty name)
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mSubtypeName", "");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        StandInServer server = new StandInServer();
        server.feedback.keep(52.52, 13.40, "cov", 0.8, 0.1);
        server.start();
        try {
            new NetPerformExample(app, System.out, shadowOf(Looper.getMainLooper())::idle).run();
            server.reports.await("OptInOut{0", 0, 10000);
            for (String message : server.reports.received()) {
                System.out.println("stand-in received: " + message.substring(0, Math.min(message.length(), 60)) + "...");
            }
        } finally {
            server.stop();
        }
    }
}
