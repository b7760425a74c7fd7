/*
 * Stand-in for the SDK's feedback server (H5), a part of StandInServer: it answers the quality
 * request GET <core.url.fbk.QoS>/Services/Feedback/s2?<query>. The query is the SDK's
 * checksum-tagged form (DataCodec.encodeWithChecksum of "lat=..;lon=..;cc=..;"): a query whose
 * checksum does not match gets 400. The answer is the quality kept for the place asked about,
 * {"qos":[{"t":..,"w":..,"m":..},..]}, from the entries kept within 0.01 degrees of it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.tm.common.DataCodec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Feedback {

    private static final String QUALITY = "/Services/Feedback/s2";
    private static final double NEAR = 0.01;

    private final List<double[]> places = new ArrayList<>();
    private final List<JSONObject> entries = new ArrayList<>();

    Feedback(StandInServer server) {
        server.handle(QUALITY, this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = query == null ? null : decode(query);
        if (params == null || !params.containsKey("lat") || !params.containsKey("lon")) {
            StandInServer.answer(exchange, 400, "");
            return;
        }
        try {
            double lat = Double.parseDouble(params.get("lat"));
            double lon = Double.parseDouble(params.get("lon"));
            JSONArray qos = new JSONArray();
            synchronized (this) {
                for (int i = 0; i < places.size(); i++) {
                    double[] place = places.get(i);
                    if (Math.abs(place[0] - lat) <= NEAR && Math.abs(place[1] - lon) <= NEAR) {
                        qos.put(entries.get(i));
                    }
                }
            }
            StandInServer.answer(exchange, 200, new JSONObject().put("qos", qos).toString());
        } catch (NumberFormatException | JSONException e) {
            StandInServer.answer(exchange, 400, "");
        }
    }

    /**
     * The parameters of a checksum-tagged query; null when the checksum does not match its text.
     */
    static Map<String, String> decode(String query) {
        if (query.length() <= 16) {
            return null;
        }
        String text;
        try {
            text = new String(Base64.getDecoder().decode(query.substring(16)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!Arrays.equals(DataCodec.encodeWithChecksum(text), query.getBytes(StandardCharsets.US_ASCII))) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }

    /**
     * Keeps the quality of one category at a place: its type (cov, sig, data or voice), weight and
     * value.
     */
    public synchronized void keep(double lat, double lon, String type, double weight, double value) {
        try {
            entries.add(new JSONObject().put("t", type).put("w", weight).put("m", value));
            places.add(new double[] { lat, lon });
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
