/*
 * Static helpers for the speed test: gzip-plus-Base64 encoding and decoding of payloads, byte-size
 * estimates of HTTP header blocks from an HttpURLConnection's header maps, and a public-IP lookup
 * parsed from a remote JSON response. None of them throws. Failures come back as a string starting
 * with "|ERROR=", as -1, or as an empty string.
 */
package com.bradania.android.sdk.speedtest;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NetworkUtils {

    public static String compressStream(ByteArrayOutputStream stream) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            GZIPOutputStream gs = new GZIPOutputStream(os);
            gs.write(stream.toByteArray());
            gs.close();

            byte[] compressed = os.toByteArray();
            os.close();

            // NO_WRAP keeps the Base64 output on one line, with no line breaks inserted.
            return Base64.encodeToString(compressed, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "|ERROR=" + ex.getMessage();
        }
    }

    public static String compressString(String str) {
        try {
            // Null and empty input both give an empty string rather than the encoding of an empty
            // gzip stream.
            if (str == null || str.isEmpty()) {
                return "";
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            GZIPOutputStream gs = new GZIPOutputStream(os);
            gs.write(str.getBytes("UTF-8"));
            gs.close();

            byte[] compressed = os.toByteArray();
            os.close();
            return Base64.encodeToString(compressed, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "|ERROR=" + ex.getMessage();
        }
    }

    public static String decompressString(String str) {
        try {
            if (str == null || str.isEmpty()) {
                return "";
            }
            // DEFAULT decoding also accepts the single-line NO_WRAP output of the methods above.
            ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT));
            GZIPInputStream gis = new GZIPInputStream(bais, 32);
            // collect all bytes first so multi-byte characters are not split between chunks
            ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[32];
            int bytesRead;
            while ((bytesRead = gis.read(buffer)) != -1) {
                decompressed.write(buffer, 0, bytesRead);

            }
            gis.close();
            bais.close();
            return decompressed.toString("UTF-8");
        } catch (Exception ex) {
            return "|ERROR=" + ex.getMessage();
        }
    }


    public static int getRequestHeaderSize(HttpURLConnection connection) {
        int result = 0;
        try {
            for (Map.Entry<String, List<String>> entry : connection.getRequestProperties().entrySet()) {
                for (String str : entry.getValue()) {
                    // +2 for the ": " separator, +2 for the line break
                    result += entry.getKey().length() + 2 + str.length() + 2;
                }
            }
            // Adds the blank line that ends a header block, so a single header Host: a.b counts
            // 4+2+3+2, plus 2, giving 13.
            result += 2;
        } catch (Exception e) {
            // getRequestProperties throws IllegalStateException once the connection is open, and
            // that case lands here.
            return -1;
        }
        return result;
    }

    public static int getResponseHeaderSize(HttpURLConnection connection) {
        int result = 0;
        try {
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, so it is left out of
                // the count.
                if (entry.getKey() == null)
                    continue;
                for (String str : entry.getValue()) {
                    // +2 for the ": " separator, +2 for the line break
                    result += entry.getKey().length() + 2 + str.length() + 2;
                }
            }
            result += 2;
        } catch (Exception e) {
            return -1;
        }
        return result;
    }

    public static String getPublicIp() {
        String ip = "";
        try {
            String str = SpeedTestRunner.fetchUrlContent("https://edns.ip-api.com/json", 4096L);
            if (!str.isEmpty()) {
                if (str.contains("\"dns\"") && str.contains("\"ip\": \"")) {
                    // Takes the text after the last "ip": " marker, up to the last quote in the
                    // whole response, so {"dns":{"ip": "v"}} yields v.
                    int firstIndex = str.lastIndexOf("\"ip\": \"") + 7;
                    ip = str.substring(firstIndex, str.lastIndexOf("\""));
                }
            }
        } catch (Exception ignored) {
        }
        return ip;
    }
}
