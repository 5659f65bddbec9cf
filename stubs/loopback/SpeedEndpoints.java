/*
 * Loopback stand-in for the speed-test servers: the server list, a download that streams until
 * the client closes and an upload that reads and discards (their reports go to LoopbackServer's
 * /logs). It counts the bytes it really moves, which the router stand-in (Router) reports as its
 * WAN counters.
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

public final class SpeedEndpoints {

    /** Bytes sent to and received from clients by the download and upload endpoints. */
    public static final AtomicLong bytesSent = new AtomicLong();
    public static final AtomicLong bytesReceived = new AtomicLong();

    public static void register(HttpServer server) {
        server.createContext("/servers", SpeedEndpoints::servers);
        server.createContext("/download", SpeedEndpoints::download);
        server.createContext("/upload", SpeedEndpoints::upload);
    }

    /** A list of one server: this one, under the host and port the client used. */
    static void servers(HttpExchange exchange) throws IOException {
        String hostPort = exchange.getRequestHeaders().getFirst("Host");
        String host = hostPort.contains(":") ? hostPort.substring(0, hostPort.lastIndexOf(':')) : hostPort;
        String base = "http://" + hostPort;
        String json = "[{\"Id\":0,\"Domain\":\"" + host + "\",\"Version\":1,\"Scheme\":\"http\",\"Script\":\"php\","
                + "\"DownloadFolderPath\":\"/\",\"UploadFolderPath\":\"/\",\"closeServer\":true,"
                + "\"UserIP\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\","
                + "\"CustomDownloadURL\":\"" + base + "/download\",\"CustomUploadURL\":\"" + base + "/upload\"}]";
        reply(exchange, 200, json);
    }

    static void download(HttpExchange exchange) throws IOException {
        drain(exchange.getRequestBody(), new AtomicLong());
        exchange.sendResponseHeaders(200, 0);
        byte[] block = new byte[64 * 1024];
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(block);
                bytesSent.addAndGet(block.length);
            }
        } catch (IOException closedByClient) {
        } finally {
            exchange.close();
        }
    }

    static void upload(HttpExchange exchange) throws IOException {
        try {
            drain(exchange.getRequestBody(), bytesReceived);
            reply(exchange, 200, "");
        } catch (IOException closedByClient) {
            exchange.close();
        }
    }

    private static void drain(InputStream in, AtomicLong counter) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; )
            counter.addAndGet(n);
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
