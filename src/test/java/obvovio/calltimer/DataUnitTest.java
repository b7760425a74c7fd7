package obvovio.calltimer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataUnitTest {

    @Test
    public void fractionalAmountInNextSmallerUnitIsExact() {
        // PlanConfigFragment stores 1.5 GB as 1500 MB; FreeAppsConfigActivity as 1.5 GB.
        assertEquals((long) (1.5f * DataUnit.GB.getBytes()), 1500 * DataUnit.MB.getBytes());
        assertEquals((long) (2.5f * DataUnit.MB.getBytes()), 2500 * DataUnit.KB.getBytes());
        // A whole limit reads back as the same whole number of units.
        assertEquals(3, 3 * DataUnit.GB.getBytes() / DataUnit.GB.getBytes());
    }

    @Test
    public void forValuePicksTheLargestUnitReached() {
        // Units are decimal. 999999 bytes stays KB, 1000000 is MB and 1500000000 is GB, with a
        // divisor of 10^9.
        assertEquals(DataUnit.KB, DataUnit.forValue(0));
        assertEquals(DataUnit.KB, DataUnit.forValue(999999));
        assertEquals(DataUnit.MB, DataUnit.forValue(1000000));
        assertEquals(DataUnit.MB, DataUnit.forValue(999999999));
        assertEquals(DataUnit.GB, DataUnit.forValue(1500000000L));
        assertEquals(1.5, 1500000000L / (double) DataUnit.forValue(1500000000L).getDivisor(), 0);
    }
}
