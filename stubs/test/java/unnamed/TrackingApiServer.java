/*
 * Answers POST requests on a free local port for paths that match PATH, and only when they carry
 * the one bearer token. Batch points are stored per trip, keyed by clientPointId, so a repeated id
 * counts as a duplicate rather than a new point. An end request marks its trip as ended, and the
 * accessors read that state under the same lock the handler uses.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the WST tracking API server: takes location batches and trip ends on 127.0.0.1
 * (a free port) for one bearer token, and lets the caller read what it holds.
 */
public final class TrackingApiServer {
    private static final Pattern PATH =
            Pattern.compile("/api/driver/tracking/trips/([^/]+)/(locations/batch|end)");

    public final String baseUrl;
    private final String token;
    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> points = new LinkedHashMap<>();
    private final Set<String> ended = new HashSet<>();

    public TrackingApiServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 404;
        String answer = "{\"ok\":false}";
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
            if (!m.matches() || !"POST".equals(exchange.getRequestMethod())) {
                code = 404;
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
            } else if (m.group(2).equals("end")) {
                synchronized (this) {
                    ended.add(m.group(1));
                }
                code = 200;
                answer = "{\"ok\":true}";
            } else {
                JSONArray list = new JSONObject(body).getJSONArray("points");
                int accepted = 0;
                synchronized (this) {
                    Map<String, JSONObject> trip = points.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>());
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject point = list.getJSONObject(i);
                        if (trip.putIfAbsent(point.getString("clientPointId"), point) == null) {
                            accepted++;
                        }
                    }
                }
                code = 200;
                answer = new JSONObject().put("ok", true).put("accepted", accepted)
                        .put("duplicates", list.length() - accepted).toString();
            }
        } catch (Exception e) {
            code = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public synchronized List<JSONObject> points(String tripId) {
        Map<String, JSONObject> trip = points.get(tripId);
        return trip == null ? new ArrayList<>() : new ArrayList<>(trip.values());
    }

    public synchronized boolean ended(String tripId) {
        return ended.contains(tripId);
    }

    public void stop() {
        server.stop(0);
    }
}
