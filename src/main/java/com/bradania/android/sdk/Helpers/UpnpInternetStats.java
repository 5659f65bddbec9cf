/*
 * Reads the router's WAN byte counters over UPnP. run starts an UpnpDiscovery, waits for it, and
 * takes the control URL of the WANCommonInterfaceConfig service from the first device description
 * that has one. When collection is enabled it then polls GetTotalBytesSent and
 * GetTotalBytesReceived with SOAP POSTs to that URL. Results go to the listener with codes 200
 * (sent), 100 (received) and 300 (error log). isValid later checks that the device id recorded at
 * the start of run still matches and that a control URL was found.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.os.Build;

import com.bradania.android.sdk.data.SsdpDeviceInfo;
import com.bradania.android.sdk.device.DeviceInfo;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpnpInternetStats extends Thread {

    private Context context;
    /**
     * Accumulates tagged error entries from discovery, parsing and SOAP calls; sent to the
     * listener with code 300.
     */
    private String errorLog = "";
    /**
     * Empty until parseControlUrl succeeds; the SOAP calls and isValid depend on it.
     */
    private String controlUrl = "";
    /**
     * Device id captured at the start of run, so isValid can detect that the device id has changed
     * since.
     */
    private String lastBssid = null;
    /**
     * With a one-second sleep after each poll, a 1000 ms window gives exactly one sent/received
     * pair.
     */
    private long collectDurationMs = 1000;
    private boolean collectEnabled = false;


    private ResultListener listener;

    /**
     * Set in run's finally block, so it becomes true on success, on the early return and on an
     * exception.
     */
    private boolean finished = false;


    public interface ResultListener {
        /**
         * The result was received
         * @param resultCode possible values: 300-final result, 200 - sent bytes, 100 - received bytes
         * @param value the byte count as a string for 200 and 100, the error log for 300
         */
        void onResult(int resultCode, Object value);
    }

    public UpnpInternetStats(Context context, ResultListener listener){
        this.context = context;
        this.listener = listener;
    }

    /**
     * Returns true only after run has recorded an id, the current id is non-empty, has no ERROR
     * marker and is equal to the recorded one, and a control URL was resolved. Any exception
     * counts as invalid.
     */
    public boolean isValid() {
        try {
            String bssid = DeviceInfo.getDeviceId(context);
            if (lastBssid == null) {
                DebugLogger.log("UPnPInternetStats:isValid error", "lastBSSID == null");
                return false;
            }
            if (bssid.isEmpty() || bssid.contains("ERROR")) {
                DebugLogger.log("UPnPInternetStats:isValid error", bssid);
                return false;
            }
            if (!lastBssid.contentEquals(bssid)) {
                DebugLogger.log("UPnPInternetStats:isValid: error", "lastBSSID != bssid");
                return false;
            }
            if (controlUrl == null || controlUrl.isEmpty()) {
                DebugLogger.log("UPnPInternetStats:isValid: error", "fullControlURL empty or null");
                return false;
            }
            return true;
        }catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void run() {
        try {
            // Recorded before discovery so isValid compares against the id at the time the scan
            // started.
            lastBssid = DeviceInfo.getDeviceId(context);

            UpnpDiscovery task = new UpnpDiscovery(context);
            task.start();
            // Blocks until discovery ends: about two seconds of listening plus one description
            // download per distinct location.
            task.join();

            if (!task.getErrors().isEmpty()) {
                errorLog += task.getErrors();
            }

            if (!task.getDevices().isEmpty()) {
                // Devices are tried in HashSet order; the first that yields a control URL wins,
                // and each failure adds an entry to errorLog.
                for (SsdpDeviceInfo device : task.getDevices()) {
                    if (parseControlUrl(device)) {
                        break;
                    }
                }

                // Runs only when collectEnabled is true; otherwise run just resolves the control
                // URL.
                if (collectEnabled) {
                    collectData();
                }

            } else {
                errorLog += "[UPnPIS]Devices not found;";
                if(listener != null)
                    listener.onResult(300, errorLog);
                return;
            }
        }catch (Exception e){
            if(listener != null) {
                // The check after the finally block can then send 300 again, because errorLog is
                // still non-empty in that case.
                listener.onResult(300, errorLog + ";[UPnPIS:0]" + e.getMessage() + ";");
            }
        }finally {
            finished = true;
        }

        // A 300 is sent only when something was logged; a clean run produces no final callback.
        if(!errorLog.isEmpty()) {
            if (listener != null) {
                listener.onResult(300, errorLog);
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Finds the first controlURL after the WANCommonInterfaceConfig mention and resolves it against
     * the location, as a link in the description. Returns false and logs on failure.
     */
    private boolean parseControlUrl(SsdpDeviceInfo device) {

        try {
            String data = device.getXmlDescription();
            String controlPath = "";


            // The controlURL is searched only after the first WANCommonInterfaceConfig mention, so
            // the control URLs of services listed earlier are skipped.
            if (data.contains("WANCommonInterfaceConfig")) {
                int startIndex = data.indexOf("<controlURL>", data.indexOf("WANCommonInterfaceConfig"));
                int endIndex = data.indexOf("</controlURL>", startIndex);

                if (startIndex >= 0 && endIndex >= 0) {
                    // For "...WANCommonInterfaceConfig...<controlURL>/ctl/CmnIfCfg</controlURL>"
                    // this yields "/ctl/CmnIfCfg"; a missing tag leaves it empty.
                    controlPath = data.substring(startIndex + "<controlURL>".length(), endIndex);
                }
            }
            if (controlPath.isEmpty()) {
                errorLog += "[UPnPIS]controlURL.isEmpty():" + device.getFriendlyName() + ";";
                return false;
            }

            // Resolved against the location as a browser would: with a location ending in
            // "/desc/root.xml", "/ctl/x" replaces the whole path, while "ctl/x" replaces only the
            // last segment, giving "/desc/ctl/x".
            controlUrl = new URL(new URL(device.getLocation()), controlPath).toString();
            DebugLogger.log("UPnPIS:getControlURL:fullURL", controlUrl);
            return true;

        }catch (Throwable e){
            errorLog += "[UPnPIS:1]" + e.getMessage() + ";";
        }
        return false;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * The work runs on a new thread, but join makes the caller wait for it. The loop is checked
     * before each poll, so at least one sent/received pair is always fetched, and each request can
     * take up to 3 s to connect and 3 s to read.
     */
    public void collectData() {
        DebugLogger.log("UPnPIS:collectData", "#3");
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                long endTime = System.currentTimeMillis() + collectDurationMs;

                while (System.currentTimeMillis() < endTime) {

                    fetchBytesSent();
                    fetchBytesReceived();

                    NetworkUtils.sleep(1000L);
                }
            }
        });
        task.start();
        try {
            task.join();
        }catch (Exception e){
            errorLog += "[UPnPIS:2]" + e.getMessage() + ";";
        }
    }

    /**
     * Posts the GetTotalBytesSent SOAP action to controlUrl and reports the counter text with code
     * 200. Failures go to errorLog under tag 3.
     */
    private void fetchBytesSent() {
        DebugLogger.log("UPnPIS:requestSentBytes", "#4");
        String sentBytes = "";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(controlUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesSent\"");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            DebugLogger.log("UPnPIS:requestSentBytes", "#4.1");
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesSent xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesSent></s:Body></s:Envelope>");
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            DebugLogger.log("UPnPIS:requestSentBytes:responseCode", responseCode + "");
            DebugLogger.log("UPnPIS:requestSentBytes", "#4.2");
            // On a non-200 reply the error stream is read, so the SOAP fault body is logged.
            InputStream is = (responseCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
            DebugLogger.log("UPnPIS:requestSentBytes", "#4.2.1");
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            DebugLogger.log("UPnPIS:requestSentBytes", "#4.2.2");
            byte[] respBuff = new byte[1024];
            int count;
            while ((count = is.read(respBuff)) != -1) {
                DebugLogger.log("UPnPIS:requestSentBytes", "#4.2.3");
                ostr.write(respBuff, 0, count);
                DebugLogger.log("UPnPIS:requestSentBytes", "#4.2.4");
            }
            DebugLogger.log("UPnPIS:requestSentBytes", "#4.3");
            String result = ostr.toString("UTF-8");

            int startIndex = result.indexOf("<NewTotalBytesSent>");
            // The closing tag is searched from the opening tag; for
            // "<NewTotalBytesSent>12345</NewTotalBytesSent>" the value is "12345".
            int endIndex = result.indexOf("</NewTotalBytesSent>", startIndex);

            if (startIndex >= 0 && endIndex >= 0) {
                sentBytes = result.substring(startIndex + "<NewTotalBytesSent>".length(), endIndex);
            }
            DebugLogger.log("UPnPIS:requestSentBytes", result);

            // Code 200 is sent even when the tag was not found, in which case the value is an
            // empty string.
            if(listener != null)
                listener.onResult(200, sentBytes);

        } catch (Throwable e) {
            DebugLogger.log("UPnPIS:requestSentBytes:error", DebugLogger.stackTraceToString(e));
            errorLog += "[UPnPIS:3]" + e.getMessage() + ";";
        }finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Same request and parsing as fetchBytesSent, but for the GetTotalBytesReceived action. It
     * reports with code 100 and logs failures under tag 4.
     */
    private void fetchBytesReceived() {
        DebugLogger.log("UPnPIS:requestReceivedBytes", "#5");
        String receivedBytes = "";
        HttpURLConnection connection = null;

        try {
            URL url = new URL(controlUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("Connection", "Close");
            connection.setRequestProperty("User-Agent", "Android/" + Build.VERSION.SDK_INT + " UPnP/1.1 UPnPTool/1.5.1");
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1#GetTotalBytesReceived\"");
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            connection.setDoOutput(true);
            DebugLogger.log("UPnPIS:requestReceivedBytes", "#5.1");


            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:GetTotalBytesReceived xmlns:u=\"urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1\"></u:GetTotalBytesReceived></s:Body></s:Envelope>");
            wr.flush();
            wr.close();

            int responseCode = connection.getResponseCode();
            DebugLogger.log("UPnPIS:requestReceivedBytes:responseCode", responseCode + "");
            DebugLogger.log("UPnPIS:requestReceivedBytes", "#5.2");
            InputStream is = (responseCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream ostr = new ByteArrayOutputStream();
            byte[] respBuff = new byte[1024];
            int count;
            while ((count = is.read(respBuff)) != -1) {
                ostr.write(respBuff, 0, count);
            }
            DebugLogger.log("UPnPIS:requestReceivedBytes", "#5.3");
            String result = ostr.toString("UTF-8");

            int startIndex = result.indexOf("<NewTotalBytesReceived>");
            int endIndex = result.indexOf("</NewTotalBytesReceived>", startIndex);

            if (startIndex >= 0 && endIndex >= 0) {
                receivedBytes = result.substring(startIndex + "<NewTotalBytesReceived>".length(), endIndex);
            }
            DebugLogger.log("UPnPIS:requestReceivedBytes", result);
            // As with the sent count, code 100 is sent with an empty string when the reply has no
            // NewTotalBytesReceived element.
            if(listener != null)
                listener.onResult(100, receivedBytes);

        } catch (Throwable e) {

            DebugLogger.log("UPnPIS:requestReceivedBytes:error", DebugLogger.stackTraceToString(e));
            errorLog += "[UPnPIS:4]" + e.getMessage() + ";";
        }finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
