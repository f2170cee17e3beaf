/*
 * put or putUnsized registers a body under a path, and url builds the address to fetch it. Each
 * request runs through handle: an unknown path gets 404, a Range header gets the slice with 206,
 * and anything else gets the whole body with 200. Every Range header is recorded in ranges for
 * tests to inspect. Before a range response the handler can wait rangeDelayMillis, which lets a
 * test act while a download is in flight.
 */
package app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The tests' web server on 127.0.0.1: fixed bodies by path, with byte ranges answered by 206. */
public final class MediaServer {

    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    /**
     * Paths whose response is sent without a length.
     */
    private final Set<String> unsized = ConcurrentHashMap.newKeySet();
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public volatile long rangeDelayMillis;

    public MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A thread per request, so a delayed range response doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** "localhost", since the sniffer skips every URL that starts with http://127.0.0.1. */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void put(String path, String type, byte[] body) {
        bodies.put(path, body);
        types.put(path, type);
    }

    /** Served with no Content-Length, as a chunked stream. */
    public void putUnsized(String path, String type, byte[] body) {
        put(path, type, body);
        unsized.add(path);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            int start = 0, end = body.length - 1, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(path + " " + range);
                // Reads "bytes=START-END" or "bytes=START-". An open end splits into one part and
                // keeps the last byte, and END is clamped to the body. For a 10-byte body,
                // "bytes=4-" and "bytes=4-20" both send bytes 4-9/10, six bytes.
                String[] bounds = range.substring("bytes=".length()).split("-");
                start = Integer.parseInt(bounds[0]);
                if (bounds.length > 1) end = Math.min(end, Integer.parseInt(bounds[1]));
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                Thread.sleep(rangeDelayMillis);
            }
            exchange.getResponseHeaders().set("Content-Type", types.get(path));
            // HttpServer treats a length of 0 as a chunked response; otherwise the exact slice
            // size is declared.
            exchange.sendResponseHeaders(status, unsized.contains(path) ? 0 : end - start + 1);
            exchange.getResponseBody().write(body, start, end - start + 1);
        } catch (IOException | InterruptedException clientLeft) {
            // the sniffer reads 32 bytes and hangs up; a paused download drops its request
        } finally {
            // Closed on every path, including 404 and a client that hung up.
            exchange.close();
        }
    }
}
