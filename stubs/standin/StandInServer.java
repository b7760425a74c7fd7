/*
 * Stand-in for the SDK's backend servers, which can't be had here: one small HTTP server on this
 * machine's loopback, at the address the config asset (src/main/assets/netperform_local.cfg) points
 * every server URL to. The example and the tests start it; each part of the backend registers its
 * paths here and does the real work from what the SDK sends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port of every URL in the config asset. */
    public static final int PORT = 8089;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** The reporting server (H1), the config and task downloads (H2), the feedback server (H5). */
    public final Reports reports;
    public final Downloads downloads;
    public final Feedback feedback;

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.setExecutor(executor);
        reports = new Reports(this);
        downloads = new Downloads(this);
        feedback = new Feedback(this);
        new ConnectionTest(this);
    }

    /** Serves requests whose path starts with the given prefix. */
    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    /** Sends the status and the body (none for 304, or when empty with an error status). */
    static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 304 || data.length == 0 ? -1 : data.length);
        if (data.length > 0 && status != 304) {
            exchange.getResponseBody().write(data);
        }
        exchange.close();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }
}
