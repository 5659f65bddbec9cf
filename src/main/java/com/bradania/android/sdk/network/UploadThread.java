/*
 * Uploads random data by HTTP POST on a worker thread and counts the sent bytes in public fields
 * for other threads to read. run opens a chunked-streaming connection with caching off and
 * 5-second timeouts. It writes one random 4096-character block again and again, flushing each
 * time, up to 200 MiB per request. If that cap is hit without limitReached set, it appends a
 * random number 0–99 to the URL and runs again unless threadId is -1. finished is set when the
 * chain ends.
 */
package com.bradania.android.sdk.network;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UploadThread extends Thread {
    private int threadId = 0;
    private String url = "";

    private boolean limitEnabled = false;

    private boolean finished = false;

    public long bytesWritten = 0;
    public long totalBytes = 0;

    /**
     * Shared by all instances and used only to fill the payload block.
     */
    private static SecureRandom random = new SecureRandom();

    /**
     * Public, so another thread can set it to true to end the write loop at the next block and
     * stop the repeats.
     */
    public Boolean limitReached;

    public UploadThread(int threadId, String url) {
        this.threadId = threadId;
        this.url = url;

        this.limitReached = false;
    }

    public void resetBytesWritten() {
        this.bytesWritten = 0;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Builds size characters drawn from the 62 digits and letters. All are ASCII, so getBytes
     * under Android's default UTF-8 gives exactly size bytes.
     */
    private String randomString(int size) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder(size);
        for (int i = 0; i < size; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }

        return sb.toString();
    }

    @Override
    public void run() {

        final int BUFFER_SIZE = 4096;

        HttpURLConnection connection;

        try {
            URL newUrl = new URL(url);

            connection = (HttpURLConnection) newUrl.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            // Streams the body in 4096-byte chunks instead of buffering it all to learn its
            // length.
            connection.setChunkedStreamingMode(BUFFER_SIZE);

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
                OutputStream stream = connection.getOutputStream();

                // One block is made per pass and sent unchanged on every write.
                byte[] data = randomString(BUFFER_SIZE).getBytes();

                long passBytes = 0;
                // The cap per request is 200 * 1024 * 1024 = 209,715,200 bytes, which is 51,200
                // writes of 4096.
                while (passBytes < 200 * 1024 * 1024) {

                    stream.write(data, 0, BUFFER_SIZE);
                    stream.flush();

                    bytesWritten += BUFFER_SIZE;
                    totalBytes += BUFFER_SIZE;
                    passBytes += BUFFER_SIZE;

                    // stop early once limiting is enabled and a full buffer has been written
                    if (limitEnabled && bytesWritten >= BUFFER_SIZE) {
                        limitReached = true;
                    }

                    if (limitReached) {
                        break;
                    }
                }

                // Reached when the cap was hit. The URL then grows by a random 0–99 suffix and run
                // repeats on the same thread stack.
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
        } catch (Exception e) {
        }
    }
}
