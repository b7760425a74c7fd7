package obvovio.calltimer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calltimer.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import obvovio.calltimer.f.MapUrls;

/** Coverage map: each missing condition has its own screen with a way on, then the map of here. */
@RunWith(RobolectricTestRunner.class)
public class ToolCoverageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void permissionThenLocationThenNetworkThenTheMap() {
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", "mx").commit();
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ToolCoverageActivity coverage = Robolectric.buildActivity(ToolCoverageActivity.class).setup().get();

        // no permission: the button asks for it, and granting it runs the checks again
        coverage.findViewById(R.id.frag_map_coverage_no_location_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(coverage).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        coverage.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        idle();

        assertEquals(app.getString(R.string.map_no_gps), message(coverage));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        retry(coverage);

        assertEquals(app.getString(R.string.map_no_network), message(coverage));
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        retry(coverage);

        WebView map = coverage.findViewById(R.id.frag_map_coverage_webview);
        assertEquals(MapUrls.buildMapUrl("19.43", "-99.13", "mx"), shadowOf(map).getLastLoadedUrl());
        assertTrue(shadowOf(map).getLastLoadedUrl().startsWith("https://"));
    }

    @Test
    public void withNoFixYetTheMapAsksAgainWithoutHoldingTheScreen() throws Exception {
        app.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", "mx").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(19.43);
        here.setLongitude(-99.13);
        // the first fix arrives three seconds from now
        Thread fix = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            location.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        });
        fix.start();

        ToolCoverageActivity coverage = Robolectric.buildActivity(ToolCoverageActivity.class).setup().get();
        WebView map = coverage.findViewById(R.id.frag_map_coverage_webview);
        assertNull(shadowOf(map).getLastLoadedUrl());
        fix.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
        assertEquals(MapUrls.buildMapUrl("19.43", "-99.13", "mx"), shadowOf(map).getLastLoadedUrl());
    }

    /** The first line of the screen in place of the map. */
    private static String message(ToolCoverageActivity coverage) {
        ViewGroup screen = (ViewGroup) coverage.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return ((TextView) screen.getChildAt(0)).getText().toString();
    }

    private static void retry(ToolCoverageActivity coverage) {
        coverage.findViewById(R.id.frag_map_coverage_no_network_refresh_button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
