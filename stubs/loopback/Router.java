/*
 * Loopback stand-in for the Wi-Fi router's UPnP side: the answer to SSDP M-SEARCH (sent by
 * WifiPeer, which listens on the UDP port the SDK's SSDP search is pointed at), the description (an InternetGatewayDevice with a
 * WANCommonInterfaceConfig service) and its SOAP control, whose GetTotalBytesSent/Received report
 * the bytes the speed endpoints and the Wi-Fi peer really moved (received = sent to clients).
 */
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class Router {

    private static final String WAN = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";

    public static void register(HttpServer server) {
        server.createContext("/rootDesc.xml", Router::description);
        server.createContext("/ctl/CmnIfCfg", Router::control);
    }

    static void description(HttpExchange exchange) throws IOException {
        SpeedEndpoints.reply(exchange, 200, "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Loopback router</friendlyName><manufacturer>loopback</manufacturer>"
                + "<modelName>loopback</modelName><UDN>uuid:loopback-router</UDN><serviceList><service>"
                + "<serviceType>" + WAN + "</serviceType><serviceId>urn:upnp-org:serviceId:WANCommonIFC1</serviceId>"
                + "<controlURL>/ctl/CmnIfCfg</controlURL><SCPDURL>/WANCfg.xml</SCPDURL></service></serviceList>"
                + "</device></root>");
    }

    static void control(HttpExchange exchange) throws IOException {
        String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPACTION"));
        exchange.getRequestBody().readAllBytes();
        String name;
        long value;
        if (action.contains("#GetTotalBytesSent")) {
            name = "TotalBytesSent";
            value = SpeedEndpoints.bytesReceived.get();
        } else if (action.contains("#GetTotalBytesReceived")) {
            name = "TotalBytesReceived";
            value = SpeedEndpoints.bytesSent.get();
        } else {
            SpeedEndpoints.reply(exchange, 500, "");
            return;
        }
        SpeedEndpoints.reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<s:Body><u:Get" + name + "Response xmlns:u=\"" + WAN + "\"><New" + name + ">" + value + "</New" + name + ">"
                + "</u:Get" + name + "Response></s:Body></s:Envelope>");
    }

    /** The answer to an SSDP M-SEARCH: this server's description at httpBase. */
    static byte[] searchReply(String httpBase) {
        return ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\n"
                + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                + "USN: uuid:loopback-router::urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                + "EXT:\r\nSERVER: loopback UPnP/1.1\r\n"
                + "LOCATION: " + httpBase + "/rootDesc.xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
    }
}
