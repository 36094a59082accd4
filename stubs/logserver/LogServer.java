/*
 * Stand-in for the log collection server, written from LogHandler's calls; it is not the real
 * server. It serves the upload path on loopback, checks the sign against the query, answers 403
 * when it differs and 400 when the body is not a JSON object with a "list" array, else keeps and
 * prints each record of the list and answers 200.
 */
package logserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LogServer {

    private final List<JSONObject> records = new ArrayList<>();
    private final List<Integer> batchSizes = new ArrayList<>();
    private HttpServer server;

    /** Starts on the given port of loopback; 0 picks a free one. */
    public LogServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/log/upload", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<JSONObject> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<Integer> batchSizes() {
        return new ArrayList<>(batchSizes);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        try {
            if (!signValid(exchange.getRequestURI().getRawQuery())) {
                code = 403;
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONArray list = new JSONObject(body).getJSONArray("list");
                synchronized (this) {
                    for (int i = 0; i < list.length(); i++) {
                        records.add(list.getJSONObject(i));
                        System.out.println("[LogServer] " + list.getJSONObject(i));
                    }
                    batchSizes.add(list.length());
                }
            }
        } catch (Exception e) {
            code = 400;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    private static boolean signValid(String rawQuery) throws Exception {
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : String.valueOf(rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String sign = params.remove("sign");
        StringBuilder plain = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            plain.append(plain.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(plain.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString().equals(sign);
    }
}
