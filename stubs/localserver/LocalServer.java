/*
 * Stand-in for the two remote services the plug-in talks to, on one local HTTP server (the JDK's
 * com.sun.net.httpserver) on a free port of 127.0.0.1:
 * - the geo-IP lookup service: GET /geo answers {"country": ...} looked up from the caller's
 *   address in the table the starter gives, or 404 for an address the table lacks;
 * - Amazon Kinesis: POST /kinesis/<stream> takes one record, which records(stream) then answers.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalServer {
    private final HttpServer server;
    private final Map<String, String> countryByAddress;
    private final Map<String, List<String>> records = new HashMap<>();

    public LocalServer(Map<String, String> countryByAddress) throws IOException {
        this.countryByAddress = countryByAddress;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/geo", this::geo);
        server.createContext("/kinesis/", this::kinesis);
        server.start();
    }

    /** The base address, such as http://127.0.0.1:40123. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The records that arrived on the stream so far, in order. */
    public synchronized List<String> records(String stream) {
        return new ArrayList<>(records.getOrDefault(stream, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private void geo(HttpExchange exchange) throws IOException {
        String country = countryByAddress.get(exchange.getRemoteAddress().getAddress().getHostAddress());
        if (country == null) {
            respond(exchange, 404, "{}");
            return;
        }
        try {
            respond(exchange, 200, new JSONObject().put("country", country).toString());
        } catch (JSONException e) {
            respond(exchange, 500, "{}");
        }
    }

    private void kinesis(HttpExchange exchange) throws IOException {
        String stream = exchange.getRequestURI().getPath().substring("/kinesis/".length());
        String record = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (this) {
            records.computeIfAbsent(stream, s -> new ArrayList<>()).add(record);
        }
        respond(exchange, 200, "");
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
