/*
 * Reads per-network traffic from the platform's NetworkStats through the registry's stats provider
 * and turns it into UsageBucket values. The result is one rx/tx total, one entry per platform
 * bucket, or entries merged per uid. Public methods open a query helper's NetworkStats in
 * try-with-resources, so the stats object is closed after conversion, and they map a null result
 * to an empty list or a zero bucket. All four query helpers share the static permissionDenied
 * flag, so a SecurityException from any of them stops every later query on every instance.
 * UsageBucket and DisplayUsageBucket hold the converted values and write them to JSON.
 */
package com.tm.x.usage;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.net.ConnectivityManager;
import android.os.Build;

import com.tm.common.Logger;
import com.tm.device.ServiceRegistry;
import com.tm.t.platform.NetworkStatsProvider;
import com.tm.json.JsonBuildable;
import com.tm.json.JsonObject;
import com.ixvoza.netperform.NetPerformContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DataUsageReader {

    /**
     * Static, so one denial applies to all readers in the process; it is set only in the query
     * helpers' SecurityException branches and checked before each provider call.
     */
    private static boolean permissionDenied;

    /**
     * Total Wi-Fi rx/tx from the summary query; returns a bucket with zero bytes, uid -1 and
     * timestamps -1 when the query yields null or when reading or closing the stats throws.
     */
    public UsageBucket wifiUsage(long startMillis, long endMillis) {
        UsageBucket usageBucket = new UsageBucket();
        try (NetworkStats stats = queryWifiStatsChecked(startMillis, endMillis)) {
            if (stats == null) {
                return usageBucket;
            }
            return sumBuckets(stats);
        } catch (Exception e) {
            Logger.logError("DataUsageAndroid", e);
        }
        return usageBucket;
    }

    private static UsageBucket sumBuckets(NetworkStats stats) {
        // One Bucket instance is reused, and getNextBucket overwrites its fields each round, so
        // the bytes must be added before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        long totalRx = 0;
        long totalTx = 0;
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            totalRx += bucket.getRxBytes();
            totalTx += bucket.getTxBytes();
        }
        // Only the byte counts are set here; uid, timestamps, roaming and state keep the defaults
        // of the private constructor.
        UsageBucket usageBucket = new UsageBucket();
        usageBucket.rxBytes = totalRx;
        usageBucket.txBytes = totalTx;
        return usageBucket;
    }

    /**
     * Wi-Fi detail query. The NetworkStats queried here is closed
     * after conversion.
     */
    public List<UsageBucket> listWifiUsageDetails(long startMillis, long endMillis) {
        // A null from queryWifiStats is allowed as a try-with-resources resource and becomes an
        // empty list in toBuckets; unlike listWifiUsage, exceptions thrown while reading or
        // closing are not caught here and reach the caller.
        try (final NetworkStats stats = queryWifiStats(startMillis, endMillis)) {
            return toBuckets(stats);
        }
    }

    /**
     * Mobile detail query for one subscriber. As with listWifiUsageDetails, the stats object is closed
     * after conversion.
     */
    public List<UsageBucket> listUsageBySubscriber(long startMillis, long endMillis, String subscriberId) {
        // Same null handling as the Wi-Fi detail query; the subscriber id is passed unchanged to
        // the provider, and read or close failures reach the caller.
        try (final NetworkStats stats = queryMobileStats(startMillis, endMillis, subscriberId)) {
            return toBuckets(stats);
        }
    }

    private static NetworkStats queryWifiStats(long startMillis, long endMillis) {
        // once a SecurityException was seen, no further queries are made
        if (permissionDenied) {
            return null;
        }
        NetworkStatsProvider statsProvider = ServiceRegistry.getNetworkStatsProvider();
        try {
            // Wi-Fi queries pass an empty subscriber id; any other failure is only logged and,
            // like a denial, gives null.
            return statsProvider.queryDetails(ConnectivityManager.TYPE_WIFI, "", startMillis, endMillis);
        } catch (SecurityException se) {
            // The denial is not logged; it only sets the shared flag so that later calls return
            // null before touching the provider.
            permissionDenied = true;
        } catch (Exception e) {
            Logger.logError("DataUsageAndroid", e);
        }
        return null;
    }

    private static NetworkStats queryMobileStats(long startMillis, long endMillis, String subscriberId) {
        // once a SecurityException was seen, no further queries are made
        if (permissionDenied) {
            return null;
        }
        NetworkStatsProvider statsProvider = ServiceRegistry.getNetworkStatsProvider();
        try {
            return statsProvider.queryDetails(ConnectivityManager.TYPE_MOBILE, subscriberId, startMillis, endMillis);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception e) {
            Logger.logError("DataUsageAndroid", e);
        }
        return null;
    }

    private static NetworkStats queryMobileStatsChecked(long startMillis, long endMillis, String subscriberId) {
        // once a SecurityException was seen, no further queries are made
        if (permissionDenied) {
            return null;
        }
        NetworkStatsProvider statsProvider = ServiceRegistry.getNetworkStatsProvider();
        try {
            // The summary helpers differ from the detail ones by calling querySummary and, on a
            // non-security failure, also passing the exception to onException besides logging it.
            return statsProvider.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberId, startMillis, endMillis);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception e) {
            Logger.logError("DataUsageAndroid", e);
            NetPerformContext.onException(e);
        }

        return null;
    }

    private static NetworkStats queryWifiStatsChecked(long startMillis, long endMillis) {
        // once a SecurityException was seen, no further queries are made
        if (permissionDenied) {
            return null;
        }
        NetworkStatsProvider statsProvider = ServiceRegistry.getNetworkStatsProvider();
        try {
            return statsProvider.querySummary(ConnectivityManager.TYPE_WIFI, "", startMillis, endMillis);
        } catch (SecurityException se) {
            permissionDenied = true;
        } catch (Exception e) {
            Logger.logError("DataUsageAndroid", e);
            NetPerformContext.onException(e);
        }

        return null;
    }

    /**
     * Per-bucket mobile summary for one subscriber; if an exception is thrown before conversion
     * finishes the list stays empty, while one thrown on close leaves the converted list in place.
     */
    public List<UsageBucket> listMobileUsage(long startMillis, long endMillis, String subscriberId) {
        List<UsageBucket> bucketList = new ArrayList<>();
        try (NetworkStats stats = queryMobileStatsChecked(startMillis, endMillis, subscriberId)) {
            if (stats == null) {
                return bucketList;
            }
            bucketList = toBuckets(stats);
        } catch ( Exception e ) {
            Logger.logError("DataUsageAndroid", e);
        }
        return bucketList;
    }

    /**
     * Same data as listMobileUsage, collapsed to one entry per uid group, with roaming and state
     * set to -1.
     */
    public List<UsageBucket> listMobileUsageMerged(long startMillis, long endMillis, String subscriberId) {
        return mergeBuckets(listMobileUsage(startMillis, endMillis, subscriberId));
    }

    public List<UsageBucket> listWifiUsage(long startMillis, long endMillis) {
        List<UsageBucket> bucketList = new ArrayList<>();
        try (NetworkStats stats = queryWifiStatsChecked(startMillis, endMillis)) {
            if (stats == null) {
                return bucketList;
            }
            bucketList = toBuckets(stats);
        } catch ( Exception e ) {
            Logger.logError("DataUsageAndroid", e);
        }
        return bucketList;
    }

    public List<UsageBucket> listWifiUsageMerged(long startMillis, long endMillis) {
        return mergeBuckets(listWifiUsage(startMillis, endMillis));
    }

    // sums rx/tx per group, keeping the uid and time range of the group's first bucket
    static List<UsageBucket> mergeBuckets(List<UsageBucket> buckets) {
        // Groups come from UsageReportWriter.groupByUid; e.g. two buckets of uid 1000 with rx 10
        // and 20 and tx 5 and 7 become one bucket with rx 30 and tx 12.
        List<UsageBucket> mergedList = new ArrayList<>();
        for (List<UsageBucket> group : UsageReportWriter.groupByUid(buckets).values()) {
            // The check guards the get(0) calls below, which would throw on an empty group.
            if (!group.isEmpty()) {
                int uid = group.get(0).getUid();
                long startTs = group.get(0).getStartTs();
                long endTs = group.get(0).getEndTs();
                long rxBytes = 0;
                long txBytes = 0;
                for (UsageBucket bucket : group) {
                    rxBytes += bucket.getRxBytes();
                    txBytes += bucket.getTxBytes();
                }
                mergedList.add(new UsageBucket(uid, startTs, endTs, rxBytes, txBytes, -1, -1));
            }
        }
        return mergedList;
    }

    /**
     * A null input (no stats could be read) maps to an empty list; the callers add to it.
     */
    private static List<UsageBucket> toBuckets(NetworkStats stats) {
        if (stats == null) {
            return new ArrayList<>();
        }
        // The capacity of 64 only presizes the list; more buckets simply grow it.
        List<UsageBucket> bucketList = new ArrayList<>(64);
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        while (stats.hasNextBucket()) {
            stats.getNextBucket(bucket);
            // fromBucket copies the fields out, which is required because the next getNextBucket
            // call overwrites the same Bucket object.
            bucketList.add(UsageBucket.fromBucket(bucket));
        }
        return bucketList;
    }

    /**
     * Value object for one traffic record. Outside this file its fields can be read only through
     * the getters. Defaults are 0 bytes, uid -1, timestamps -1 and 0 for roaming and state.
     */
    public static class UsageBucket implements JsonBuildable {
        private long rxBytes = 0;
        private long txBytes = 0;
        private int uid = -1;
        private long startTs = -1;
        private long endTs = -1;
        private int roaming = 0;
        private int state = 0;

        /**
         * Used by empty(), fromBucket and the outer class's summing; it leaves every field at its
         * default.
         */
        private UsageBucket() {
        }

        /**
         * This constructor leaves roaming and state at 0.
         */
        public UsageBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes) {
            this.rxBytes = rxBytes;
            this.txBytes = txBytes;
            this.uid = uid;
            this.startTs = startTs;
            this.endTs = endTs;
        }

        public UsageBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes, int roaming, int state) {
            this(uid, startTs, endTs, rxBytes, txBytes);
            this.roaming = roaming;
            this.state = state;
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public int getUid() {
            return uid;
        }

        public long getStartTs() {
            return startTs;
        }

        public long getEndTs() {
            return endTs;
        }

        public int getRoaming() {
            return roaming;
        }

        public int getState() {
            return state;
        }

        public static UsageBucket empty() {
            return new UsageBucket();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing getClass means a DisplayUsageBucket never equals a plain UsageBucket, even
            // when every compared field matches.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            UsageBucket that = (UsageBucket) o;
            return rxBytes == that.rxBytes && txBytes == that.txBytes && uid == that.uid && startTs == that.startTs && endTs == that.endTs && roaming == that.roaming && state == that.state;
        }

        @Override
        public int hashCode() {
            // Hashes the same seven fields that equals compares, keeping the two consistent.
            return Objects.hash(rxBytes, txBytes, uid, startTs, endTs, roaming, state);
        }

        @SuppressLint("WrongConstant")
        public static UsageBucket fromBucket(NetworkStats.Bucket bucket) {
            UsageBucket bucketContainer = new UsageBucket();
            bucketContainer.rxBytes = bucket.getRxBytes();
            bucketContainer.txBytes = bucket.getTxBytes();
            bucketContainer.uid = bucket.getUid();
            bucketContainer.startTs = bucket.getStartTimeStamp();
            bucketContainer.endTs = bucket.getEndTimeStamp();
            // Bucket.getRoaming and getState exist only from API 24 (N); on older devices both
            // stay 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                bucketContainer.roaming = bucket.getRoaming();
                bucketContainer.state = bucket.getState();
            }
            return bucketContainer;
        }

        @Override
        public void fill(JsonObject jsonObject) {
            final JsonObject bucketJson = new JsonObject()
                    .putLong("rx", rxBytes)
                    .putLong("tx", txBytes)
                    .putTimestamp("startTs", startTs)
                    .putTimestamp("endTs", endTs)
                    .putLong("roaming", roaming)
                    .putLong("state", state);
            jsonObject.putObject("bucket", bucketJson);
        }

    }

    /**
     * Adds a display-on flag; its only constructor chains to the five-argument one, so roaming and
     * state stay 0.
     */
    public static class DisplayUsageBucket extends UsageBucket {
        private final boolean displayOn;

        public DisplayUsageBucket(int uid, long startTs, long endTs, long rxBytes, long txBytes,
                                  boolean displayOn) {
            super(uid, startTs, endTs, rxBytes, txBytes);
            this.displayOn = displayOn;
        }

        @Override
        public void fill(JsonObject jsonObject) {
            // Replaces the base JSON with one that drops roaming and state and adds displayOn;
            // reading the parent's private fields directly works because both classes are nested
            // in DataUsageReader.
            jsonObject.putObject(
                    "bucket",
                    new JsonObject()
                            .putLong("rx", super.rxBytes)
                            .putLong("tx", super.txBytes)
                            .putTimestamp("startTs", super.startTs)
                            .putTimestamp("endTs", super.endTs)
                            .putBoolean("displayOn", displayOn)
            );
        }
    }

}
