/*
 * Stand-in for the app's web API (R.string.web + "index.php?g=api&m=...", see jobs.md §4), whose
 * real server can't be had. It answers every request the app makes from data.json plus per-user
 * state kept in memory, and serves the files its answers point at: placeholder PNG images
 * (/img/NAME.png), small HTML pages (/page/NAME.html) and the update package (/files/app.apk).
 * HTTP plumbing lives here, the API itself in Api.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class StubServer {
    public static final int DEFAULT_PORT = 18765;
    static final String COOKIE = "PHPSESSID";
    private static HttpServer server;
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /** Starts the server on 127.0.0.1:port; does nothing if it already runs here or the port is taken. */
    public static synchronized void start(int port) {
        if (server != null) return;
        String file = System.getProperty("stub.data", "stubs/server/data.json");
        String base = "http://127.0.0.1:" + port + "/";
        Api api;
        try {
            api = new Api(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), base);
        } catch (Exception e) {
            throw new IllegalStateException("stub server: cannot load " + file, e);
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        } catch (BindException e) {
            return; // another instance already answers on this port
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        s.createContext("/", ex -> handle(ex, api));
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        Thread starter = new Thread(s::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        if (server == null) {
            System.err.println("stub server: port " + port + " is already in use");
            return;
        }
        System.out.println("stub server on http://127.0.0.1:" + port + "/");
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange ex, Api api) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", images.computeIfAbsent(path, StubServer::png));
            } else if (path.startsWith("/page/") && path.endsWith(".html")) {
                String name = path.substring(6, path.length() - 5);
                send(ex, 200, "text/html; charset=utf-8", api.html(name).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/files/app.apk")) {
                // The update package is an 18-byte fixed string rather than a complete archive, so
                // a download gets a 200 with the expected content type, but any step that unpacks
                // or installs the file will fail here, unlike with the real server's package.
                send(ex, 200, "application/vnd.android.package-archive",
                        "PK\003\004 stub apk".getBytes(StandardCharsets.US_ASCII));
            } else if (path.equals("/") || path.endsWith("/index.php")) {
                Api.Req r = new Api.Req();
                parse(ex.getRequestURI().getRawQuery(), r.p);
                if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                    parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), r.p);
                }
                r.sid = cookie(ex.getRequestHeaders().get("Cookie"));
                String body = api.call(r).toString();
                if (r.newSid != null) {
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + r.newSid + "; Path=/");
                }
                send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Adds form-encoded pairs to p; a second '?' (URL with its own query plus params) counts as '&'. */
    private static void parse(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.replace('?', '&').split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String cookie(java.util.List<String> headers) {
        if (headers == null) return null;
        Map<String, String> found = new HashMap<>();
        for (String h : headers) {
            for (String c : h.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) found.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        return found.get(COOKIE);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A 64x64 PNG of one colour taken from the path's hash. */
    private static byte[] png(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = (path.hashCode() & 0x7f7f7f) | 0x606060;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
