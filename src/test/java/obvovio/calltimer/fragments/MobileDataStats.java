package obvovio.calltimer.fragments;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

/**
 * The system's "netstats" service, which Robolectric does not publish, answering
 * NetworkStatsManager with fixed mobile bytes: received and sent per uid, and their sum for the
 * device. Install it before the first getSystemService(NETWORK_STATS_SERVICE).
 */
public final class MobileDataStats {

    /** Each row is {uid, rxBytes, txBytes}. */
    public static void install(long[]... rows) {
        // The capacity is one entry per row.
        NetworkStats perUid = new NetworkStats(0, rows.length);
        long rx = 0;
        long tx = 0;
        for (long[] row : rows) {
            // Every uid is reported on "rmnet0", in the default set, untagged. Packet counts are
            // fixed at 1 and operations at 0.
            perUid.insertEntry("rmnet0", (int) row[0], NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, row[1], 1, row[2], 1, 0);
            rx += row[1];
            tx += row[2];
        }
        // One device-wide row whose byte counts are the sums over all the uid rows.
        NetworkStats device = new NetworkStats(0, 1)
                .insertEntry("rmnet0", NetworkStats.UID_ALL, NetworkStats.SET_ALL, NetworkStats.TAG_NONE, rx, 1, tx, 1, 0);

        INetworkStatsSession session = (INetworkStatsSession) Proxy.newProxyInstance(
                MobileDataStats.class.getClassLoader(), new Class<?>[]{INetworkStatsSession.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSummaryForAllUid":
                            // Each call gets its own clone, so a change made by one caller does
                            // not reach the next.
                            return perUid.clone();
                        case "getDeviceSummaryForNetwork":
                            return device.clone();
                        default:
                            // Every other method returns null. A method with a primitive return
                            // type would fail when the proxy unboxes it.
                            return null;
                    }
                });
        INetworkStatsService service = (INetworkStatsService) Proxy.newProxyInstance(
                MobileDataStats.class.getClassLoader(), new Class<?>[]{INetworkStatsService.class},
                (proxy, method, args) -> method.getName().startsWith("openSession") ? session : null);
        // Registered under the binder name "netstats", where the stats service is looked up.
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
    }

    private MobileDataStats() {
    }
}
