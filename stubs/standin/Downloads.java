/*
 * Stand-in for the SDK's config and task download server (H2), a part of StandInServer: it serves
 * GET <core.url.cfg>/mobile_clients/configs/android/<id>.cfg and .../tasks/android/<id>.task for
 * the configs and task definitions published on it, in the SDK's config-file format (Base64 of a
 * 4-byte header, operation 4 = plain, and the JSON text), which ConfigLoader.parseJson reads.
 * Unknown ids get 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Downloads {

    private static final String CONFIGS = "/mobile_clients/configs/android/";
    private static final String TASKS = "/mobile_clients/tasks/android/";

    private final Map<String, String> files = new HashMap<>();

    Downloads(StandInServer server) {
        server.handle(CONFIGS, this::handle);
        server.handle(TASKS, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String json;
        synchronized (this) {
            json = files.get(exchange.getRequestURI().getPath());
        }
        if (json == null || !"GET".equals(exchange.getRequestMethod())) {
            StandInServer.answer(exchange, 404, "");
        } else {
            StandInServer.answer(exchange, 200, encode(json));
        }
    }

    /** Publishes a config under its id (its core.config.id). */
    public synchronized void publishConfig(JSONObject config) {
        files.put(CONFIGS + config.optLong("core.config.id") + ".cfg", config.toString());
    }

    /** Publishes a task definition: the scheduled tasks under "tasks". */
    public synchronized void publishTasks(long id, JSONArray tasks) {
        files.put(TASKS + id + ".task", "{\"tasks\":" + tasks + "}");
    }

    /** The config-file format: header 00 00 00 04 (no coding) before the JSON text, in Base64. */
    static String encode(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[4 + text.length];
        data[3] = 4;
        System.arraycopy(text, 0, data, 4, text.length);
        return Base64.getEncoder().encodeToString(data);
    }
}
