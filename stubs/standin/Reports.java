/*
 * Stand-in for the SDK's reporting server (H1), a part of StandInServer: it accepts the messages
 * the SDK posts to <core.lz.*>/Services/StoreMessage/PostPlain, decodes them with the SDK's own
 * wire format (DataCodec.decode) and keeps the text, so that tests and the example can look at
 * what arrived. It acknowledges a message as the SDK checks it, with status 100 and the length
 * received, and names a config or task definition id in its next reply only when asked to.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.tm.common.DataCodec;
import com.tm.common.FileStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Reports {

    /** The path of the message store service (core.url.service.store) and its post method. */
    static final String PATH = "/Services/StoreMessage/";

    private final List<String> received = new ArrayList<>();
    private int refusals;
    private Long configId;
    private Long taskDefId;

    Reports(StandInServer server) {
        server.handle(PATH, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("PostPlain")) {
            StandInServer.answer(exchange, 404, "");
            return;
        }
        byte[] body = FileStore.readStream(exchange.getRequestBody());
        String text = DataCodec.decode(new String(body, StandardCharsets.UTF_8));
        StringBuilder reply = new StringBuilder();
        synchronized (this) {
            if (refusals > 0) {
                refusals--;
                StandInServer.answer(exchange, 503, "");
                return;
            }
            if (text == null) {
                StandInServer.answer(exchange, 400, "");
                return;
            }
            received.add(text);
            notifyAll();
            reply.append("{\"status\":100,\"length\":").append(body.length);
            if (configId != null) {
                reply.append(",\"config\":").append(configId);
                configId = null;
            }
            if (taskDefId != null) {
                reply.append(",\"taskdef\":").append(taskDefId);
                taskDefId = null;
            }
            reply.append('}');
        }
        StandInServer.answer(exchange, 200, reply.toString());
    }

    /** The text of every message accepted so far, in the order they arrived. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * Waits for the first message accepted from now on (index at least {@code from}) that contains
     * the text, and returns it; null when none arrives in time.
     */
    public synchronized String await(String part, int from, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        for (int i = from; ; ) {
            for (; i < received.size(); i++) {
                if (received.get(i).contains(part)) {
                    return received.get(i);
                }
            }
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** The next {@code count} messages are refused, as by a server that is down. */
    public synchronized void refuse(int count) {
        refusals = count;
    }

    /** The next reply names this config id (or command code). */
    public synchronized void answerConfig(long id) {
        configId = id;
    }

    /** The next reply names this task definition id. */
    public synchronized void answerTaskDef(long id) {
        taskDefId = id;
    }
}
