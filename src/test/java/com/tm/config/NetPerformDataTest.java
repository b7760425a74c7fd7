package com.tm.config;

import android.content.Intent;
import android.os.BatteryManager;

import com.ixvoza.netperform.NetPerformContext;
import com.ixvoza.netperform.data.BatteryUsageInfo;
import com.ixvoza.netperform.data.DataRequest;
import com.ixvoza.netperform.data.NetPerformData;
import com.ixvoza.netperform.data.NetPerformData.RadioAccessTechnology;
import com.ixvoza.netperform.data.RATShare;
import com.ixvoza.netperform.data.TopTenAppsRequestListener;
import com.tm.common.DataHelper;
import com.tm.common.DateUtil;
import com.tm.network.SystemInfo;
import com.tm.networktype.NetworkTypeResolver.NetworkType;
import com.tm.qos.QosCounters;
import com.tm.trace.RatTraceEntry;

import obvovio.calltimer.fragments.MobileDataStats;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NetPerformData answers from what collection recorded: the records are put where the recorders
 * put them (the DataHelper inserts, the battery tracer, the platform's traffic counters).
 */
@RunWith(RobolectricTestRunner.class)
public class NetPerformDataTest {

    private static final long DAY = 86400000L;

    private NetPerformData data;
    private DataHelper store;
    private long now;
    private long today;

    @Before
    public void startCollecting() throws Exception {
        NetPerformContext netPerform = SdkUnderTest.create(true);
        store = TMCoreMediator.getDataCollector();
        now = SystemInfo.getCurrentTimeMillis();
        today = DateUtil.startOfDay(now);
        // Today 60 s in service, 20 s out of service and 100 s radio off (not counted).
        QosCounters qos = new QosCounters();
        qos.setInService(60);
        qos.setNoService(20);
        qos.setPowerOff(100);
        store.storeQos(qos, DateUtil.dayOfYear(now), 35);
        setTrafficCounters(5000, 1000);
        SdkUnderTest.start(netPerform);
        // the traffic tracer's first reading, from which it counts
        TMCoreMediator.getInstance().updateTrafficStats();
        data = NetPerformData.getInstance();
    }

    @After
    public void stopCollecting() {
        SdkUnderTest.stop();
    }

    private static void setTrafficCounters(int totalRx, int mobileRx) {
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(totalRx / 2);
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileRx / 2);
    }

    private void recordConnectionTests() {
        for (int errorCode = 0; errorCode < 4; errorCode++) {
            ConnectTestRecord test = new ConnectTestRecord();
            test.timestamp = now - errorCode;
            test.networkName = "";
            test.httpCode = 200;
            test.errorCode = errorCode == 3 ? 1 : 0;
            store.insertConnectTest(test);
        }
    }

    /** Three outgoing calls of 120 s today and one rejected incoming call; 30 s outgoing yesterday. */
    private void recordCalls() {
        store.updateCdrs(new CdrData[] {new CdrData(now, 0, 0, 2), new CdrData(now, 0, 0, 1),
                new CdrData(now, 1, 0, 120), new CdrData(now, 2, 1, 1), new CdrData(now, 1, 1, 60),
                new CdrData(now - DAY, 1, 0, 30)});
    }

    private static RatTraceEntry rat(long day, NetworkType type, long duration) {
        RatTraceEntry entry = new RatTraceEntry();
        entry.time = day;
        entry.networkType = type.getCode();
        entry.duration = duration;
        return entry;
    }

    @Test
    public void answersFromWhatCollectionRecorded() {
        recordConnectionTests();
        recordCalls();
        setTrafficCounters(5300, 1300);

        assertEquals(75.0, data.getDataCoverage(), 0);
        assertEquals(75.0, data.getNetworkCoverage(), 0);
        // 1 failure in 3 calls: whole percent, 100 - 33
        assertEquals(67.0, data.getCallSuccessRatio(), 0);
        assertEquals(Integer.valueOf(120), data.getCallDurationOutgoingToday());
        assertEquals(Long.valueOf(300 + 150), data.getDataUsageMobileToday());
        assertEquals(Long.valueOf(0), data.getDataUsageWifiToday());
    }

    @Test
    public void requestsAnswerPerDay() throws Exception {
        recordCalls();
        setTrafficCounters(5300, 1300);
        store.storeRatDurations(Arrays.asList(rat(today, NetworkType.LTE, 3000),
                rat(today, NetworkType.WIFI, 1000), rat(today - DAY, NetworkType.UMTS, 1000)), 35);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 55).putExtra(BatteryManager.EXTRA_SCALE, 100);
        TMCoreMediator.getSession().getBatteryTracer().onBatteryChanged(battery);

        AtomicReference<TreeMap<Long, Long>> mobile = new AtomicReference<>();
        AtomicReference<TreeMap<Long, Long>> outgoing = new AtomicReference<>();
        AtomicReference<TreeMap<Long, Long>> incoming = new AtomicReference<>();
        AtomicReference<TreeMap<Long, BatteryUsageInfo>> batteries = new AtomicReference<>();
        AtomicReference<TreeMap<Long, RATShare>> shares = new AtomicReference<>();
        AtomicReference<RATShare> average = new AtomicReference<>();
        AtomicReference<LinkedHashMap<String, Double>> topTen = new AtomicReference<>();
        data.requestDataUsageMobilePast30Days(mobile::set);
        data.requestCallDurationOutgoingPast30Days(outgoing::set);
        data.requestCallDurationIncomingPast30Days(incoming::set);
        data.requestBatteryUsage(batteries::set, 1);
        data.requestRATSharePerDay(shares::set, 3, RadioAccessTechnology.MOBILE_AND_WIFI);
        data.requestRATShareAverages(average::set, 3, RadioAccessTechnology.MOBILE_ONLY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10001, "com.example.video");
        MobileDataStats.install(new long[] {10001, 600, 200}, new long[] {5, 150, 50});
        data.requestTopTenAppsMobile(new TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { topTen.set(apps); }
            @Override public void onRequestFailed(NetPerformData.TopTenRequestFailedReason reason) { }
        }, 7);

        assertEquals(31, SdkUnderTest.await(mobile).size());
        assertEquals(Long.valueOf(450), mobile.get().get(today));
        assertEquals(Long.valueOf(120), SdkUnderTest.await(outgoing).get(today));
        assertEquals(Long.valueOf(30), outgoing.get().get(DateUtil.startOfDay(today - 1)));
        assertEquals(Long.valueOf(60), SdkUnderTest.await(incoming).get(today));
        assertEquals(55, SdkUnderTest.await(batteries).lastEntry().getValue().getLevel());
        RATShare todayShare = SdkUnderTest.await(shares).get(today);
        assertEquals(75.0, todayShare.getPercentage4G(), 0);
        assertEquals(25.0, todayShare.getPercentageWifi(), 0);
        // the day without data is left out of the average: (100 + 0) / 2 and (0 + 100) / 2
        assertEquals(50.0, SdkUnderTest.await(average).getPercentage3G(), 0);
        assertEquals(50.0, average.get().getPercentage4G(), 0);
        // of the 1000 mobile bytes on the platform's statistics; uid 5 is the Wi-Fi hotspot
        assertEquals(80.0, SdkUnderTest.await(topTen).get("com.example.video"), 0);
        assertEquals(20.0, topTen.get().get("Tethering Traffic (Wifi)"), 0);
    }

    @Test
    public void callRecordsCountOnTheirLocalDay() throws Exception {
        // outgoing seconds at midnight and just before it; type 6 is a call at home (in the total)
        store.updateCdrs(new CdrData[] {new CdrData(today, 1, 0, 10), new CdrData(today, 6, 0, 5),
                new CdrData(today - 1, 1, 0, 20)});

        assertEquals(Integer.valueOf(15), data.getCallDurationOutgoingToday());
        AtomicReference<TreeMap<Long, Long>> outgoing = new AtomicReference<>();
        data.requestCallDurationOutgoingPast30Days(outgoing::set);
        assertEquals(Long.valueOf(15), SdkUnderTest.await(outgoing).get(today));
        assertEquals(Long.valueOf(20), outgoing.get().get(DateUtil.startOfDay(today - 1)));
    }

    @Test
    public void cancelledRequestNeverAnswers() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        AtomicReference<TreeMap<Long, Long>> answer = new AtomicReference<>();
        DataRequest request = data.requestDataUsageWifiPast30Days(answer::set);
        // the query is done and its answer waits for the main thread when the request is cancelled
        background.runAll();
        request.cancelRequest();
        SdkUnderTest.idle();
        assertNull(answer.get());
    }

    @Test
    public void resetsEmptyTheCounters() throws Exception {
        recordConnectionTests();
        recordCalls();
        setTrafficCounters(5300, 1300);
        assertEquals(Long.valueOf(450), data.getDataUsageMobileToday());

        data.resetNetworkCounters();
        assertNull(data.getDataCoverage());
        assertNull(data.getNetworkCoverage());
        assertNull(data.getCallSuccessRatio());
        assertEquals(Long.valueOf(0), data.getDataUsageMobileToday());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55);
        TMCoreMediator.getSession().getBatteryTracer().onBatteryChanged(battery);
        data.resetAllCounters();
        AtomicReference<TreeMap<Long, BatteryUsageInfo>> batteries = new AtomicReference<>();
        data.requestBatteryUsage(batteries::set, 7);
        assertTrue(SdkUnderTest.await(batteries).isEmpty());
    }
}
