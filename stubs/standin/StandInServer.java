/*
 * Stand-in for the SDK's backend servers, which can't be had here: one small HTTP server on this
 * machine's loopback, at the address the config asset (src/main/assets/netperform_local.cfg) points
 * every server URL to. The example and the tests start it; each part of the backend registers its
 * paths here and does the real work from what the SDK sends.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port of every URL in the config asset. */
    public static final int PORT = 8089;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        http.setExecutor(executor);
        SpeedTestServers.register(this);
    }

    /** Serves requests whose path starts with the given prefix. */
    public void handle(String pathPrefix, HttpHandler handler) {
        http.createContext(pathPrefix, handler);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }
}
