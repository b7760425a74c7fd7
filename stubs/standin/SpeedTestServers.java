/*
 * Stand-in for the speed-test servers of the SDK's backend (registered on StandInServer): the
 * server list in the config-file format, and the measurement server the list names, which is this
 * same server: download bodies, upload sinks that read all that is posted (both paced per
 * connection), the small file of the HTTP ping, the test web page, and a media description with
 * its media file for the video test. ICMP ping goes to 127.0.0.1 itself and needs no server.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SpeedTestServers {

    /** The file named by core.location.cfg.speedtest in the config asset. */
    private static final String SERVER_LIST_PATH = "/mobile_clients/configs/speedtest.cfg";

    /** A download body ends here at the latest; the client closes the connection at its limit. */
    private static final long MAX_BODY_BYTES = 64L << 20;

    /**
     * The rate each download body is sent and each upload body read at, in bytes a second
     * (16 Mbit/s a connection; parallel connections add up). On loopback a transfer would
     * otherwise be over before the client's first measuring interval.
     */
    private static final int LINK_RATE = 2 << 20;

    private static final int CHUNK = 64 * 1024;

    /** Warm-up files name their size in KiB: testvec_00512.bin. */
    private static final Pattern SIZED_FILE = Pattern.compile("_(\\d+)\\.bin$");

    /** A GIF of one white pixel. */
    private static final byte[] SMALL_GIF = {
            'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0,
            ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 'D', 1, 0, ';'};

    private static final String TEST_PAGE = "<!DOCTYPE html><html><head><title>Speed test page</title></head>"
            + "<body><h1>Speed test page</h1><p>A page of the stand-in speed-test server.</p></body></html>";

    private SpeedTestServers() {
    }

    public static void register(StandInServer server) {
        final String base = "http://127.0.0.1:" + StandInServer.PORT;
        server.handle(SERVER_LIST_PATH, exchange -> StandInServer.answer(exchange, 200,
                Downloads.encode("{\"speedtest_server_url\":[\"0;" + base + ";1;local\"]}")));
        server.handle("/testfolder/", SpeedTestServers::download);
        server.handle("/testfolder/ds3jhgs7", SpeedTestServers::upload);
        server.handle("/testfolder/smallfile.gif", exchange -> reply(exchange, 200, "image/gif", SMALL_GIF));
        server.handle("/testpage_km/", exchange -> reply(exchange, 200, "text/html",
                TEST_PAGE.getBytes(StandardCharsets.UTF_8)));
        server.handle("/media/video.json", exchange -> reply(exchange, 200, "application/json",
                ("{\"url\":\"" + base + "/media/video.wav\",\"live\":0}")
                        .getBytes(StandardCharsets.UTF_8)));
        server.handle("/media/video.wav", exchange -> reply(exchange, 200, "audio/wav", silence(8000)));
    }

    /**
     * Random bytes: as many KiB as a sized file names, else a stream that ends when the client
     * closes the connection.
     */
    private static void download(HttpExchange exchange) throws IOException {
        final Matcher sized = SIZED_FILE.matcher(exchange.getRequestURI().getPath());
        final long length = sized.find() ? Long.parseLong(sized.group(1)) * 1024 : MAX_BODY_BYTES;
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, length);
        final byte[] chunk = new byte[CHUNK];
        new Random().nextBytes(chunk);
        try (OutputStream body = exchange.getResponseBody()) {
            for (long sent = 0; sent < length; sent += chunk.length) {
                body.write(chunk, 0, (int) Math.min(chunk.length, length - sent));
                body.flush();
                pace(chunk.length);
            }
        } catch (IOException closedByClient) {
            // the client stops reading at its own limit
        } finally {
            exchange.close();
        }
    }

    /** Reads all that is posted, at LINK_RATE, and answers with the number of bytes received. */
    private static void upload(HttpExchange exchange) throws IOException {
        long received = 0;
        final byte[] buffer = new byte[CHUNK];
        try (InputStream body = exchange.getRequestBody()) {
            for (int n; (n = body.readNBytes(buffer, 0, CHUNK)) > 0; ) {
                received += n;
                pace(n);
            }
        } catch (IOException closedByClient) {
            // the client stops sending at its own limit
        }
        reply(exchange, 200, "text/plain", Long.toString(received).getBytes(StandardCharsets.UTF_8));
    }

    /** Waits as long as the bytes take at that rate. */
    private static void pace(int bytes) throws IOException {
        try {
            Thread.sleep(bytes * 1000L / LINK_RATE);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    /** Mono 8-bit PCM at 8 kHz, the given number of samples of silence. */
    private static byte[] silence(int samples) {
        final byte[] wav = new byte[44 + samples];
        final String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
        final int[] at = {0, 8, 12, 36};
        for (int i = 0; i < tags.length; i++) {
            System.arraycopy(tags[i].getBytes(StandardCharsets.US_ASCII), 0, wav, at[i], 4);
        }
        putInt(wav, 4, 36 + samples);
        putInt(wav, 16, 16);
        wav[20] = 1;                // PCM
        wav[22] = 1;                // mono
        putInt(wav, 24, 8000);      // sample rate
        putInt(wav, 28, 8000);      // bytes a second
        wav[32] = 1;                // block align
        wav[34] = 8;                // bits a sample
        putInt(wav, 40, samples);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return wav;
    }

    private static void putInt(byte[] target, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            target[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
