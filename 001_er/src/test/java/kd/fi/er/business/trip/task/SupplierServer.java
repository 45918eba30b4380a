/*
 * Stands in for a supplier's HTTP server on the loopback address at a free port, for tests to
 * point supplier rows at. A single root context handles every path. For each request it records
 * the path and body, then replies with the next queued body for that path. A path with no queued
 * body gets a 404 with "{}".
 */
package kd.fi.er.business.trip.task;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

/**
 * A supplier's server on this machine for the tests: answers each path with a fixed JSON body, or with the bodies
 * given for it in turn (the last one then repeats), and records the requested paths and bodies.
 */
public final class SupplierServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Queued reply bodies per path, in the order answer added them.
     */
    private final Map<String, List<String>> answers = new ConcurrentHashMap<>();
    /**
     * Each entry is "path body", for example "/ctrip/approval {...}", in arrival order.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public SupplierServer() throws IOException {
        // Port 0 lets the system pick a free port; base reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] in = readAll(exchange.getRequestBody());
            requests.add(path + " " + new String(in, StandardCharsets.UTF_8));
            List<String> inTurn = answers.get(path);
            // With two or more bodies queued the head is consumed; the last one is kept and
            // repeats. answer("/a","x").answer("/a","y") replies x, y, y.
            String answer = inTurn == null ? null : inTurn.size() > 1 ? inTurn.remove(0) : inTurn.get(0);
            byte[] out = (answer == null ? "{}" : answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            // A path never answered gets 404 with the "{}" body, so a caller's unexpected request
            // still gets a JSON reply.
            exchange.sendResponseHeaders(answer == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        // Reads in 4 KiB chunks until the stream ends.
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    public SupplierServer answer(String path, String json) {
        answers.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(json);
        return this;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for exchanges still in flight.
        server.stop(0);
    }
}
