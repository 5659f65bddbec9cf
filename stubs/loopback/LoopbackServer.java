/*
 * Loopback replacement for the SDK's outside servers (config, logs, speed test, Wi-Fi care), on
 * the JDK's com.sun.net.httpserver. It serves the config file it is given for every
 * /config-<cc>.json, keeps every body POSTed to a path that no endpoint class claims (/logs,
 * /logPM, /logDbg, ...; the gzip + Base64 bodies of /logPM and /logDbg are kept decoded), prints
 * one line per request, and shows the kept bodies on a GET of the
 * same path. The SDK is pointed at it with the system property bradania.server (HttpHelper.route).
 * Endpoint classes add their paths in register(), one line each.
 *
 *   java -cp <classes and gson> loopback.LoopbackServer [port] [config.json]
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class LoopbackServer {

    /** Bodies POSTed to the catch-all, by path, in order. */
    public static final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    /** Query strings of the config requests, in order. */
    public static final List<String> configRequests = new CopyOnWriteArrayList<>();

    private static volatile Path configFile;

    /** Starts on 127.0.0.1:port (0 picks a free port); configFile may be null (configs then answer 404). */
    public static HttpServer start(int port, Path config) throws IOException {
        configFile = config;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", LoopbackServer::handle);
        SpeedEndpoints.register(server);
        Router.register(server);
        CareEndpoints.register(server);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        WifiPeer.start(server.getAddress().getPort());
        TcpEcho.start();
        return server;
    }

    /** The value for the bradania.server property that points the SDK at this server. */
    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies POSTed to path so far (empty when none). */
    public static List<String> posted(String path) {
        return posted.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println("loopback: " + method + " " + exchange.getRequestURI());
        if (path.matches("/config-[^/]*\\.json")) {
            configRequests.add(String.valueOf(exchange.getRequestURI().getQuery()));
            Path file = configFile;
            if (file == null || !Files.isRegularFile(file)) {
                reply(exchange, 404, "no config file");
            } else {
                reply(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        } else if (method.equals("POST") || method.equals("PUT")) {
            String body = read(exchange.getRequestBody());
            if (path.equals("/logPM") || path.equals("/logDbg")) {
                // These logs arrive gzip-compressed and Base64-encoded; they are kept decoded, and a
                // body that is not encoded so is refused.
                try {
                    body = gunzipBase64(body);
                } catch (IOException | IllegalArgumentException e) {
                    reply(exchange, 400, "body is not gzip + Base64");
                    return;
                }
            }
            posted(path).add(body);
            System.out.println("loopback: kept " + body.length() + " chars for " + path);
            reply(exchange, 200, "");
        } else {
            reply(exchange, 200, String.join("\n", posted(path)));
        }
    }

    static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    static String gunzipBase64(String body) throws IOException {
        byte[] zipped = java.util.Base64.getDecoder().decode(body.trim());
        try (InputStream in = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(zipped))) {
            return read(in);
        }
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path config = args.length > 1 ? Paths.get(args[1]) : null;
        HttpServer server = start(port, config);
        System.out.println("loopback: listening; run the SDK with -Dbradania.server=" + baseUrl(server));
    }
}
