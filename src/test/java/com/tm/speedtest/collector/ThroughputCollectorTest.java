package com.tm.speedtest.collector;

import android.os.Handler;
import android.os.Looper;

import com.ixvoza.netperform.speedtest.ThroughputCalculationMethod;
import com.tm.config.SdkUnderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The throughput of a download from what arrived when: here a server on loopback sends a body
 * whose parts arrive 100 ms apart on the clock the collector reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ThroughputCollectorTest {

    /** Kilobytes that arrive in each 200 ms: 3200, 1600, 2400, 800, 4000 ... kbit/s. */
    private static final int[] KB_PER_200_MS = {80, 40, 60, 20, 100, 50, 70, 30, 90, 24};
    /**
     * Bytes sent before the clock first advances; the first half-part is short by as much, so each
     * 200 ms group keeps its size.
     */
    private static final int FIRST_PART = 2000;

    private ThroughputCollector collector;
    private int sent;

    @Test
    public void throughputIsTheMeanAndBest50SkipsTheFastestTenthThenKeepsHalfOfTheTime() throws Exception {
        SdkUnderTest.create(true).init();
        int total = 0;
        for (int kb : KB_PER_200_MS) {
            total += kb * 1000;
        }
        boolean[] finished = {false};
        // A message with what 102 marks the end of the download for this test.
        Handler handler = new Handler(Looper.getMainLooper(), message -> finished[0] |= message.what == 102);
        collector = new ThroughputCollector(handler, 1, ThroughputCalculationMethod.SKIP_BEST10_WORST40, true);

        // Port 0 takes a free port; the backlog of 1 serves the single connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            collector.startDownload("http://127.0.0.1:" + server.getLocalPort() + "/", total);
            try (Socket link = server.accept()) {
                // The request is read to its blank line before the reply is written.
                readRequest(link.getInputStream());
                OutputStream body = link.getOutputStream();
                // The length equals the sum of all parts, so the body ends with the last one.
                body.write(("HTTP/1.1 200 OK\r\nContent-Length: " + total + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                send(body, FIRST_PART);
                for (int kb : KB_PER_200_MS) {
                    for (int half = 0; half < 2; half++) {
                        // Two 100 ms steps per group: each group of KB_PER_200_MS lands in its own
                        // 200 ms on the collector's clock.
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                        // Half a group: kb * 1000 / 2 bytes; only the first half-part is reduced,
                        // since only then does sent equal FIRST_PART.
                        send(body, kb * 500 - (sent == FIRST_PART ? FIRST_PART : 0));
                    }
                }
                // Waits up to 5 s of wall-clock time for the end message.
                long end = System.currentTimeMillis() + 5000;
                while (!finished[0] && System.currentTimeMillis() < end) {
                    Thread.sleep(5);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }

        assertTrue(finished[0]);
        // 564 kB in 2 s
        assertEquals(2256, collector.getOverallSpeed());
        // without the 4000 group: 3600, 3200, 2800, 2400 and 2000 for one second
        assertEquals(2800, collector.getSkipBest10Worst40Speed());
        assertEquals(2800, collector.getAverageSpeed());
        // one group more, 1600, for best 60
        assertEquals(2600, collector.getSkipBest10Worst30Speed());
    }

    private static void readRequest(InputStream in) throws Exception {
        int matched = 0;
        byte[] end = "\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        while (matched < end.length) {
            int b = in.read();
            // On a mismatch the match starts over, at 1 if the byte is itself the first \r.
            matched = b == end[matched] ? matched + 1 : (b == end[0] ? 1 : 0);
        }
    }

    /** Sends the bytes and waits until the collector has read them all. */
    private void send(OutputStream body, int bytes) throws Exception {
        // Waiting until every byte is read keeps each part within its own clock step.
        body.write(new byte[bytes]);
        body.flush();
        sent += bytes;
        long end = System.currentTimeMillis() + 5000;
        while (collector.getTotalBytes() < sent && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals(sent, collector.getTotalBytes());
    }
}
