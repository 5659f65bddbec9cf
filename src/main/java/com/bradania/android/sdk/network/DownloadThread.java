/*
 * Downloads from a URL on a worker thread and counts the received bytes in public fields for other
 * threads to read. run issues a GET with caching off and 5-second timeouts, and appends any
 * CF-Cache-Status header to SpeedTestRunner.cloudflareInfo. It reads the body in 4096-byte chunks
 * into bytesRead and totalBytes. When a body ends without limitReached set, run appends a random
 * number 0–99 to the URL and calls itself again. Downloading therefore continues until
 * limitReached turns true or an error ends the chain, and then finished is set.
 */
package com.bradania.android.sdk.network;

import com.bradania.android.sdk.speedtest.SpeedTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DownloadThread extends Thread {
    private int threadId = 0;
    private String url = "";

    private boolean finished = false;

    /**
     * bytesRead can be zeroed through resetBytesRead while totalBytes keeps accumulating across
     * every pass.
     */
    public long bytesRead = 0;
    public long totalBytes = 0;

    /**
     * Public, so another thread can set it to true to end the read loop at the next chunk and stop
     * the repeats.
     */
    public Boolean limitReached = false;
    /**
     * The last CF-Cache-Status value seen, which is null when the header is absent.
     */
    public String cacheStatus = "";
    private boolean limitEnabled = false;

    public DownloadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;
        this.limitReached = false;
    }

    public boolean isFinished() {
        return finished;
    }

    public void resetBytesRead() {
        this.bytesRead = 0;
    }

    @Override
    public void run() {
        final int BUFFER_SIZE = 4096;

        HttpURLConnection connection;

        try {

            URL newUrl = new URL(url);

            connection = (HttpURLConnection) newUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);

            connection.setRequestProperty("Connection", "close");

            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        if (hostname.equalsIgnoreCase("www.null.com"))
                            return false;

                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
                    }
                });
            }

            try {
                // getHeaderField makes the connection send the request. Any error here is ignored
                // and the body read below still runs.
                cacheStatus = connection.getHeaderField("CF-Cache-Status");

                if (cacheStatus != null && !cacheStatus.isEmpty()) {
                    // Appended with ';', so each pass that returns the header adds one entry, for
                    // example "HIT;MISS;".
                    SpeedTestRunner.cloudflareInfo += cacheStatus + ";";

                }
            } catch (Exception e) {
            }

            try {
                InputStream inputStream = connection.getInputStream();

                byte[] data = new byte[BUFFER_SIZE];
                int len;

                while ((len = inputStream.read(data)) != -1) {

                    bytesRead += len;
                    totalBytes += len;

                    // stop early once limiting is enabled and a full buffer has been read
                    if (limitEnabled && bytesRead >= BUFFER_SIZE) {
                        limitReached = true;
                    }

                    if (limitReached)
                        break;
                }

                // The URL grows on each pass. For example, after a full body "…/file" becomes
                // "…/file42", then "…/file4217", and so on.
                if (!limitReached) {

                    // Thread id -1 makes only one request: this exception is caught below and run
                    // ends.
                    if (threadId == -1)
                        throw new Exception("RECURSIVE CALL FOR -1 THREAD");

                    url = url + new Random().nextInt(100);
                    run();
                }

            } catch (Exception ignored) {

            } finally {
                // Each pass disconnects its own connection; finished turns true once the innermost
                // pass ends.
                connection.disconnect();
                finished = true;
            }

        } catch (Exception ignored) {
        }
    }
}
