package netperform.example;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs NetPerformExample inside this app under Robolectric ("mvn -B -q -Pexample"), against the
 * stand-in backend on loopback, with the permissions a user would grant and a phone's network.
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
        // as on a phone, the active mobile network names its subtype (Robolectric's names none)
        app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo()
                .setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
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
