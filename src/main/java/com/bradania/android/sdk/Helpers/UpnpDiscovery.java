/*
 * Finds UPnP devices on the local Wi-Fi with a single SSDP M-SEARCH sent from a thread, collecting
 * replies for about two seconds. Replies that are HTTP 200 and mention a gateway or WAN service
 * type are kept. Each distinct location URL is fetched once, and a device is kept when its
 * description yields a friendly name and a device type. Problems are appended to an error string
 * rather than thrown. getDevices, getErrors and the lookup helpers are meant to be read after the
 * thread has finished, for example after join.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.data.SsdpDeviceInfo;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UpnpDiscovery extends Thread {

    private Context context;
    private int port;
    private String multicastAddress;
    private String searchRequest;
    private static int ssdpPort = 1900;

    /**
     * Filled only by fetchDeviceDescription; it stays empty when discovery fails or no device
     * qualifies.
     */
    private HashSet<SsdpDeviceInfo> devices = new HashSet<>();
    /**
     * Semicolon-separated error entries tagged with where they came from; an empty string means no
     * errors.
     */
    private String errors = "";

    private static String deviceUrn = "urn:schemas-upnp-org:device:InternetGatewayDevice";
    private static String wanServiceUrn = "urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1";
    private static String wanIpConnectionUrn = "urn:schemas-upnp-org:service:WANIPConnection:1";
    private static String wanPppConnectionUrn = "urn:schemas-upnp-org:service:WANPPPConnection:1";
    private static String rootDeviceUrn = "upnp:rootdevice";

    public UpnpDiscovery(Context context) {
        this.context = context;
        // With the server setting (HttpHelper.route) the search goes to the loopback replacement.
        URI target = URI.create(HttpHelper.route("http://239.255.255.250:" + ssdpPort));
        // Port and host come from the routed URI, so the packet goes wherever HttpHelper.route
        // points, while the HOST header below still names the standard SSDP group.
        this.port = target.getPort();
        this.multicastAddress = target.getHost();
        // ST ssdp:all asks every device to reply, and MX 2 lets each one wait up to two seconds,
        // which matches the receive window in run.
        this.searchRequest = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: ssdp:all\r\n\r\n";
    }

    @Override
    public void run() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null){
            errors += "[UPnPT]WifiManager is null;";
            return;
        }

        if (!NetworkUtils.isWifiConnected(context)) {
            errors += "[UPnPT]No WiFi connection;";
            return;
        }

        DatagramSocket socket = null;
        try {

            InetAddress ssdpAddress = InetAddress.getByName(multicastAddress);
            socket = new DatagramSocket();
            socket.setReuseAddress(true);
            // The length is taken from the String, which matches the byte count only because the
            // request is pure ASCII.
            DatagramPacket sendPacket = new DatagramPacket(searchRequest.getBytes(), searchRequest.length(), ssdpAddress, port);
            socket.send(sendPacket);
            // Each receive blocks for at most 2000 ms, so the loop below can overrun its 2000 ms
            // window by up to one more timeout.
            socket.setSoTimeout(2000);
            ArrayList<SsdpDeviceInfo> list = new ArrayList<>();
            DebugLogger.log("UPnPT", "0");
            long endTime = System.currentTimeMillis() + 2000;
            while (System.currentTimeMillis() < endTime) {
                // A new 1024-byte buffer for each packet; a longer reply is cut to 1024 bytes and
                // may lose the header text that the filter below looks for.
                byte[] receiveBuffer = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
                try {
                    socket.receive(receivePacket);
                }catch (SocketTimeoutException e){
                    // timed out; the empty packet fails the check below
                }
                String response = new String(receivePacket.getData(), 0, receivePacket.getLength());
                DebugLogger.log("UPnPT:loop", response.trim());
                // Kept only when the status line is 200 OK and the body names at least one of the
                // five gateway-related types; replies to other searches are dropped.
                if (response.toUpperCase().startsWith("HTTP/1.1 200") && (response.contains(deviceUrn) || response.contains(wanIpConnectionUrn) || response.contains(wanServiceUrn) || response.contains(wanPppConnectionUrn) || response.contains(rootDeviceUrn))) {
                    list.add(new SsdpDeviceInfo(receivePacket.getAddress().getHostAddress(), response));
                    DebugLogger.log("UPnPT:loop:add", "List.size: " + list.size());
                }
            }
            DebugLogger.log("UPnPT", "1");
            // Several replies from one device often share a location, so each description URL is
            // downloaded only once.
            Set<String> uniqueLocations = new HashSet<>();

            for (SsdpDeviceInfo s : list) {
                if (!uniqueLocations.contains(s.getLocation())) {
                    DebugLogger.log("UPnPT", "uniqueLocation: " + s.getLocation());
                    uniqueLocations.add(s.getLocation());
                    fetchDeviceDescription(s.getLocation(), s);
                }
            }

        }catch (Throwable e){
            // Throwable is caught so that any failure, including errors, ends up in errors and the
            // socket is still closed.
            errors += "[UPnPT:0]" + e.getMessage() + ";";
        }finally {
            if(socket != null)
                socket.close();
        }
    }

    /**
     * Downloads the XML at the location with a plain GET and joins its lines without newlines
     * before handing it to the device. Devices whose description fails to load or lacks a name or
     * type are not added.
     */
    private void fetchDeviceDescription(String urlString, SsdpDeviceInfo device) {
        DebugLogger.log("UPnPT:getData", "Start");
        StringBuilder xmlData = new StringBuilder();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                xmlData.append(line);
            }
            DebugLogger.log("UPnPT:getData", urlString);
            DebugLogger.log("UPnPT:getData", xmlData.toString());
            device.setXmlDescription(xmlData.toString());
            // Whether the two values are set depends on SsdpDeviceInfo parsing the description; a
            // device with either missing is left out.
            if(device.getFriendlyName() != null && device.getDeviceType() != null)
                devices.add(device);
        } catch (Exception e) {
            errors += "[UPnPT:1]" + e.getMessage() + ";";
        }finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public String getErrors() {
        return errors;
    }

    public HashSet<SsdpDeviceInfo> getDevices() {
        return devices;
    }

    /**
     * Returns the discovered device whose host address is the Wi-Fi gateway's IP, or null when
     * nothing was found, the gateway cannot be read, or no device matches.
     */
    public SsdpDeviceInfo findDeviceForGateway(Context context) {
        if(devices == null || devices.isEmpty())
            return null;

        String gateway = WifiUtils.getGatewayIp(context);
        if(gateway == null)
            return null;

        SsdpDeviceInfo entry = null;

        for(SsdpDeviceInfo device : devices) {
            if(device.getHostAddress().contentEquals(gateway)) {
                entry = device;
                break;
            }
        }

        return entry;
    }

    /**
     * HashSet iteration order is unspecified, so the device returned is an arbitrary one of those
     * found, not the first to reply.
     */
    public SsdpDeviceInfo getFirstDevice() {
        if(devices == null || devices.isEmpty())
            return null;

        for(SsdpDeviceInfo device : devices) {
            return device;
        }

        return null;
    }
}
