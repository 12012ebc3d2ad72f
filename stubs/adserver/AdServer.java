// Stand-in for the SDK's ad servers: the config server, the VAST ad server, the media and scene
// file hosts, and the analytics and error receivers. One small HTTP server on 127.0.0.1 serves the
// files of a content folder (GET and HEAD with Content-Length and Last-Modified, Range requests
// answered 206), answers a chosen status for a chosen path, adds chosen response headers for a
// chosen path, and records every request and every POST body. In text files (those without a NUL
// byte) "${BASE}" stands for the server's base URL.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdServer {
    private final File contentDir;
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> headers = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    // Each entry is {path, body}.
    private final List<String[]> posts = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    public AdServer(File contentDir) {
        this.contentDir = contentDir;
    }

    /** Starts on an ephemeral port and returns the base URL, "http://127.0.0.1:PORT/". */
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A thread per request, so a client reading a large file slowly holds up no one else.
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "adserver");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Answers {@code status}, with no body, for every request to {@code path}. */
    public void setStatus(String path, int status) {
        statuses.put(trimSlash(path), status);
    }

    /** Adds the header {@code name: value} to every reply for {@code path}. */
    public void addHeader(String path, String name, String value) {
        headers.computeIfAbsent(trimSlash(path), p -> new ArrayList<>()).add(new String[] {name, value});
    }

    /** The bodies POSTed to paths that start with {@code pathPrefix}, in the order received. */
    public List<String> posts(String pathPrefix) {
        String prefix = trimSlash(pathPrefix);
        List<String> bodies = new ArrayList<>();
        synchronized (posts) {
            for (String[] post : posts) {
                if (post[0].startsWith(prefix)) {
                    bodies.add(post[1]);
                }
            }
        }
        return bodies;
    }

    /** Every request received, as "METHOD /path?query", in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static String trimSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (requests) {
                requests.add(method + " " + rawPath + (query == null ? "" : "?" + query));
            }
            String path = trimSlash(exchange.getRequestURI().getPath());
            byte[] requestBody = exchange.getRequestBody().readAllBytes();
            if (method.equals("POST")) {
                synchronized (posts) {
                    posts.add(new String[] {path, new String(requestBody, StandardCharsets.UTF_8)});
                }
            }

            for (String[] header : headers.getOrDefault(path, new ArrayList<>())) {
                exchange.getResponseHeaders().add(header[0], header[1]);
            }
            Integer status = statuses.get(path);
            if (status != null) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            if (method.equals("POST")) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            File file = new File(contentDir, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            serveFile(exchange, file, method.equals("HEAD"));
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, File file, boolean head) throws IOException {
        byte[] body = Files.readAllBytes(file.toPath());
        boolean text = true;
        for (byte b : body) {
            if (b == 0) {
                text = false;
                break;
            }
        }
        if (text) {
            body = new String(body, StandardCharsets.UTF_8).replace("${BASE}", base)
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));

        int status = 200;
        int start = 0;
        int end = body.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // The SDK asks for "bytes=START-END".
            String[] bounds = range.substring("bytes=".length()).split("-");
            start = Integer.parseInt(bounds[0].trim());
            end = Math.min(end, Integer.parseInt(bounds[1].trim()));
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + end + "/" + body.length);
        }
        int length = end - start + 1;
        if (head) {
            // The server sends no body for HEAD; the length goes in the header by hand.
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, start, length);
        }
    }
}
