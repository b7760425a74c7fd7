package com.tm.speedtest;

import android.os.Message;

import com.tm.config.SdkUnderTest;
import com.tm.netprobe.PingUtils;
import com.tm.v.query.QueryRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * The ping values of a speed test, from what the ping tasks hand the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestControllerTest {

    private SpeedTestController engine;

    @Before
    public void engine() throws Exception {
        SdkUnderTest.create(true).init();
        engine = SpeedTestController.createDefault(RuntimeEnvironment.getApplication(), SpeedTestController.getConfig());
        engine.getResult();
    }

    private void httpPings(int... delays) {
        ArrayList<QueryRequest> probes = new ArrayList<>();
        for (int delay : delays) {
            probes.add(new QueryRequest().setHandshakeMs(delay));
        }
        engine.handleMessage(Message.obtain(null, 312, probes));
    }

    @Test
    public void httpPingGivesTheMinimumTheMeanAndTheMeanOfTheBestThreeOfFive() {
        httpPings(10, 30, 12, 40, 14);
        assertEquals(10, engine.getMinDelay());
        assertEquals(21, engine.getAvgDelay());
        assertEquals(12, engine.getTrimmedDelay());

        // the best three of five need five probes
        httpPings(10, 30, 14);
        assertEquals(18, engine.getAvgDelay());
        assertEquals(0, engine.getTrimmedDelay());
    }

    @Test
    public void icmpPingTakesMinimumAndMeanFromTheSummaryAndTheBestThreeOfFiveFromTheReplies() {
        StringBuilder output = new StringBuilder("PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n");
        double[] times = {10.2, 12.0, 11.0, 50.0, 13.0};
        for (int i = 0; i < times.length; i++) {
            output.append("64 bytes from 127.0.0.1: icmp_seq=").append(i + 1).append(" ttl=64 time=").append(times[i]).append(" ms\n");
        }
        output.append("\n--- 127.0.0.1 ping statistics ---\n5 packets transmitted, 5 received, 0% packet loss, time 4005ms\n")
                .append("rtt min/avg/max/mdev = 10.200/19.240/50.000/15.432 ms\n");

        engine.handleMessage(Message.obtain(null, 304, PingUtils.parsePingResult(output.toString(), "127.0.0.1", 0, "")));

        assertEquals(10, engine.getPingMin());
        assertEquals(19, engine.getPingAvg());
        assertEquals(11, engine.getPingTrimmedDelay());
    }
}
