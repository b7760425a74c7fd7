package com.ixvoza.netperform.speedtest.history;

import com.ixvoza.netperform.NetPerformContext;
import com.tm.config.SdkUnderTest;
import com.tm.v.speedtest.SpeedTestResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The history of speed-test results a host app reads and edits.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestHistoryTest {

    @After
    public void stopCollection() {
        // Stops after each test so the next one starts the SDK from a stopped state.
        SdkUnderTest.stop();
    }

    @Test
    public void savedEntriesAreFoundByTimeDeletedAndCleared() throws Exception {
        SdkUnderTest.start(SdkUnderTest.create(true));
        // Clears entries left by earlier tests in the same store, so the counts below start from
        // zero.
        SpeedTestHistory.clearSpeedTests();
        long now = System.currentTimeMillis();
        SpeedTestEntry first = new SpeedTestEntry(new SpeedTestResult(now));
        // Times one millisecond apart give each entry its own key for getEntryByTimestamp.
        SpeedTestEntry second = new SpeedTestEntry(new SpeedTestResult(now + 1));
        SpeedTestEntry third = new SpeedTestEntry(new SpeedTestResult(now + 2));
        for (SpeedTestEntry entry : Arrays.asList(first, second, third)) {
            SpeedTestHistory.saveSpeedTest(entry);
        }

        assertEquals(3, SpeedTestHistory.getSpeedTests().size());
        assertEquals(second.getTime(), SpeedTestHistory.getEntryByTimestamp(second.getTime()).getTime());

        SpeedTestHistory.deleteSpeedTestEntry(second);
        assertNull(SpeedTestHistory.getEntryByTimestamp(second.getTime()));
        assertEquals(2, SpeedTestHistory.getSpeedTests().size());

        SpeedTestHistory.deleteSpeedTestEntries(Arrays.asList(first));
        // With the second and first deleted, the third is the only entry left, at index 0.
        assertEquals(third.getTime(), SpeedTestHistory.getSpeedTests().get(0).getTime());

        SpeedTestHistory.clearSpeedTests();
        assertTrue(SpeedTestHistory.getSpeedTests().isEmpty());
    }

    @Test
    public void withoutCollectionTheHistoryIsNotRead() throws Exception {
        SdkUnderTest.start(SdkUnderTest.create(true));
        SpeedTestHistory.saveSpeedTest(new SpeedTestEntry());
        // Collection stops after the save, so the getters below answer null rather than an empty
        // list.
        NetPerformContext.stop(null);

        assertNull(SpeedTestHistory.getSpeedTests());
        assertNull(SpeedTestHistory.getEntryByTimestamp(0));
    }
}
