/*
 * Stand-in for the target of the SDK's connection-setup test (H6, core.conntest.url), a part of
 * StandInServer: GET /favicon.ico answers 200 with a small body, its Content-Length and
 * Last-Modified, or 304 when the request's If-Modified-Since is not older than that.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

final class ConnectionTest {

    private static final ZonedDateTime LAST_MODIFIED = ZonedDateTime.of(2020, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC);
    private static final String ICON = "stand-in icon";

    ConnectionTest(StandInServer server) {
        server.handle("/favicon.ico", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean unchanged = false;
        if (since != null) {
            try {
                unchanged = !ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(LAST_MODIFIED);
            } catch (DateTimeParseException e) {
                unchanged = false;
            }
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(LAST_MODIFIED));
        StandInServer.answer(exchange, unchanged ? 304 : 200, ICON);
    }
}
