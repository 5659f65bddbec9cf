/*
 * Loopback stand-in for the Wi-Fi care server's device config: it keeps the settings each device
 * uploads, and the next config download for that device returns them. (Connection-issue reports
 * to /logCI and Wi-Fi care scan results to /Users.svc/json/InsertWifiScanResults are kept by
 * LoopbackServer's catch-all, which answers 200 as their senders expect.)
 */
package loopback;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CareEndpoints {

    /** Device config per customer device id, as uploaded. */
    static final Map<String, JsonObject> deviceConfigs = new ConcurrentHashMap<>();

    public static void register(HttpServer server) {
        server.createContext("/Customer/GetWifiScanCustomerDeviceConfig", CareEndpoints::getDeviceConfig);
        server.createContext("/Customer/UpdateWifiScanCustomerDeviceConfig", CareEndpoints::updateDeviceConfig);
    }

    /** Sets the config the server holds for a device, as its operator does (e.g. its BSSID list). */
    public static void setDeviceConfig(String customerDeviceId, String json) {
        deviceConfigs.put(customerDeviceId, JsonParser.parseString(json).getAsJsonObject());
    }

    /** Answers the stored config of ?customerDeviceID=, or Status 404 when the device has none. */
    static void getDeviceConfig(HttpExchange exchange) throws IOException {
        LoopbackServer.read(exchange.getRequestBody());
        JsonObject config = deviceConfigs.get(String.valueOf(query(exchange, "customerDeviceID")));
        LoopbackServer.reply(exchange, 200, config != null ? config.toString() : "{\"Status\":404}");
    }

    /** Keeps the uploaded Settings under the body's CustomerDeviceID and answers the stored config. */
    static void updateDeviceConfig(HttpExchange exchange) throws IOException {
        JsonObject request;
        try {
            request = JsonParser.parseString(LoopbackServer.read(exchange.getRequestBody())).getAsJsonObject();
        } catch (RuntimeException e) {
            LoopbackServer.reply(exchange, 400, "Body is not a JSON object");
            return;
        }
        if (!request.has("CustomerDeviceID") || !request.has("Settings")) {
            LoopbackServer.reply(exchange, 400, "CustomerDeviceID and Settings are required");
            return;
        }
        JsonObject config = deviceConfigs.computeIfAbsent(request.get("CustomerDeviceID").getAsString(), k -> new JsonObject());
        synchronized (config) {
            config.add("Settings", request.get("Settings"));
            LoopbackServer.reply(exchange, 200, config.toString());
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null)
            return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }
}
