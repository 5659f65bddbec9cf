package com.bradania.android.sdk.speedtest;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Facts about the current connection shared by the speed tests: the CDN cache status collected
 * by the download threads, the Wi-Fi link, and ping to a host. Also reached as SpeedTestRunner.
 */
public class ConnectionInfo {

    /**
     * CF-Cache-Status values seen by the download threads of the current test.
     */
    public static String cloudflareInfo = "";

    /**
     * Link speed in Mbps, or null when Wi-Fi is not connected.
     */
    public static Integer getWifiLinkSpeed(Context context) {
        try {
            if (!NetworkUtils.isWifiConnected(context))
                return null;
            WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
            return wifiInfo == null ? null : wifiInfo.getLinkSpeed();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The network's identity: the BSSID of the Wi-Fi gateway, or "" when there is none.
     */
    public static String getDeviceId(Context context) {
        String bssid = NetworkUtils.getGatewayMacAddress(context);
        return bssid == null ? "" : bssid;
    }

    /**
     * Body of a GET, at most maxBytes of it, or "" on any failure.
     */
    public static String fetchUrlContent(String url, long maxBytes) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HttpHelper.route(url)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < maxBytes && (n = in.read(buffer, 0, (int) Math.min(buffer.length, maxBytes - out.size()))) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Pings address with the system ping: count probes every intervalMs, each waiting timeoutMs,
     * all within deadlineMs. The result holds the reply times, their mean (ping), the mean change
     * between consecutive replies (jitter) and the loss in percent.
     */
    public static ServerInfo runPing(String host, InetAddress address, int count, int timeoutMs, int deadlineMs,
                                     double intervalMs, int ttl, int packetSize, boolean numeric, boolean verbose) {
        ServerInfo info = new ServerInfo();
        info.host = host;
        info.address = address.getHostAddress();
        info.ipAddresses.add(info.address);
        String command = "ping -c " + count + " -i " + Math.max(0.2, intervalMs / 1000.0) + " -s " + packetSize
                + " -t " + ttl + " -w " + Math.max(1, deadlineMs / 1000) + " -W " + Math.max(1, timeoutMs / 1000)
                + (numeric ? " -n" : "") + (verbose ? " -v" : "") + " " + info.address;
        Pattern time = Pattern.compile("time=([0-9.]+)");
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                Matcher m = time.matcher(line);
                if (m.find())
                    info.pingSamples.add(Double.parseDouble(m.group(1)));
            }
            in.close();
            process.waitFor();
        } catch (Exception e) {
            info.errorMessage = String.valueOf(e.getMessage());
        }
        info.sampleCount = info.pingSamples.size();
        info.errorCount = count - info.sampleCount;
        info.packetLoss = 100.0 * info.errorCount / count;
        if (info.sampleCount > 0) {
            double sum = 0, diff = 0;
            for (int i = 0; i < info.sampleCount; i++) {
                sum += info.pingSamples.get(i);
                if (i > 0)
                    diff += Math.abs(info.pingSamples.get(i) - info.pingSamples.get(i - 1));
            }
            info.ping = sum / info.sampleCount;
            info.jitter = info.sampleCount > 1 ? diff / (info.sampleCount - 1) : 0;
        }
        return info;
    }
}
