package obvovio.calltimer.services;

import android.app.Application;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow: Robolectric publishes no network statistics service; with this one the device's
 * mobile data in any period is the bytes a test sets.
 */
@Implements(NetworkStatsManager.class)
public class ShadowDeviceStats {

    private static long mobileBytes;

    static void setMobileBytes(Application app, long bytes) {
        mobileBytes = bytes;
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.NETWORK_STATS_SERVICE, new NetworkStatsManager(app, null));
    }

    @Implementation
    protected NetworkStats.Bucket querySummaryForDevice(int networkType, String subscriberId, long startTime, long endTime) {
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        ReflectionHelpers.setField(bucket, "mRxBytes", mobileBytes);
        return bucket;
    }
}
