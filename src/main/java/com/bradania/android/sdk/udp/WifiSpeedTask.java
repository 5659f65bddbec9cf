/*
 * Runs one Wi-Fi speed test on a worker thread. The test checks for Wi-Fi, asks
 * SpeedRequestManager for a server, then pings and measures download and upload over one connected
 * UDP socket. Each stage reaches the listener on the main thread through a Handler that start
 * creates, so report and notifyProgress depend on start having run first. The volatile flags
 * running and interrupted are shared between caller and worker, and interrupt only sets the flag
 * that the loops poll. The result is posted as JSON through sendRawLog, and if that fails it is
 * stored as a "logW" record.
 */
package com.bradania.android.sdk.udp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Helpers.WifiUtils;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.core.requests.ResultCallback;
import com.bradania.android.sdk.core.requests.SpeedRequestManager;
import com.bradania.android.sdk.core.requests.SpeedTestRunner;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;

/**
 * One Wi-Fi speed test: ping, download and upload over UDP against the peer of the speed server
 * (the server's host, on the UDP port with the number of its download URL's port).
 * <p>
 * Every datagram starts with an 8-byte little-endian header [int32 sequence][kind][state]
 * [int16 length]. A request has state 'Q', its answer the same sequence and kind with state 'A':
 * kind 'P' (ping) is answered with no payload, 'D' (download) with length payload bytes, 'U'
 * (upload, which carries length payload bytes) with the header alone.
 */
public class WifiSpeedTask {

    /**
     * The 8 bytes are 4 for the sequence, 1 for the kind, 1 for the state and 2 for the length.
     */
    private static final int HEADER = 8;
    /**
     * This is the payload size that each download answer is asked for and that each upload request
     * carries. The receive buffer of HEADER + PAYLOAD = 1408 bytes truncates anything longer.
     */
    private static final int PAYLOAD = 1400;
    /**
     * This is the number of download or upload requests kept in flight at once.
     */
    private static final int WINDOW = 16;
    /**
     * This value is also the socket timeout and the per-frame wait during ping.
     */
    private static final int LOST_AFTER_MS = 1000;
    private static final int PING_COUNT = 10;
    private static final int MAX_PHASE_MS = 10000;

    private WifiSpeedTestListener listener;
    /**
     * With the default of 60 s, phaseMs = min(10000, 60000 / 3 = 20000) = 10000 ms.
     */
    private int timeoutSec = 60;
    private double packetLossThreshold = 10.0;
    /**
     * Both flags are written on the caller's thread and read on the worker thread, so they are
     * volatile.
     */
    private volatile boolean running = false;
    private volatile boolean interrupted = false;
    private Handler handler;

    public WifiSpeedTask() {
    }

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * Seconds the test may run; download and upload take a third of it each, at most 10 s.
     */
    public void setTimeout(int timeoutSec) {
        // There is no range check. A value of 0 makes phaseMs 0, so transfer never loops and both
        // speeds come out as 0.
        this.timeoutSec = timeoutSec;
    }

    /**
     * Loss in percent, in either direction, above which the test fails.
     */
    public void setPacketLossThreshold(double packetLossThreshold) {
        this.packetLossThreshold = packetLossThreshold;
    }

    /**
     * This is true from start until the worker's finally block. WifiSpeedTestRunner uses it to
     * refuse a second test.
     */
    public boolean isRunning() {
        return running;
    }

    public void interrupt() {
        // A blocked receive still runs out its timeout first: up to 1000 ms during ping and 100 ms
        // during transfer.
        interrupted = true;
    }

    public void start(final Context context) {
        // The flag is set before the thread exists, so isRunning is already true when start
        // returns.
        running = true;
        interrupted = false;
        // Listener callbacks are posted to the main looper, so they run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle state = new Bundle();
                state.putString("state", "WST_STARTED");
                NetworkUtils.sendStateBroadcast(context, state);
                try {
                    runTest(context.getApplicationContext());
                } catch (Throwable e) {
                    // Any throwable ends the test as FAILED. A null message becomes the text
                    // "null".
                    report(3, new WifiSpeedTestError(WifiSpeedTestError.FAILED, String.valueOf(e.getMessage())));
                } finally {
                    // This runs on every path, including the early returns and errors, so the
                    // FINISHED broadcast always follows STARTED.
                    running = false;
                    state.putString("state", "WST_FINISHED");
                    NetworkUtils.sendStateBroadcast(context, state);
                }
            }
        }).start();
    }

    private void runTest(Context context) throws Exception {
        report(0, null);
        if (!NetworkUtils.isWifiConnected(context)) {
            report(3, new WifiSpeedTestError(WifiSpeedTestError.NO_WIFI, "No Wi-Fi connection"));
            return;
        }
        // A one-element array lets the callback store the server. It is read as soon as findServer
        // returns, so a server counts only if onSuccess ran before then.
        final Server[] found = new Server[1];
        SpeedRequestManager.findServer(context, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                found[0] = (Server) result;
            }

            @Override
            public void onError(String errorMessage) {
            }
        }, false);
        if (found[0] == null) {
            report(3, new WifiSpeedTestError(WifiSpeedTestError.NO_SERVER, "No server"));
            return;
        }
        Server server = found[0];
        URL url = new URL(server.Id == Server.CUSTOM_SERVER_ID ? server.CustomDownloadURL
                : server.Scheme + "://" + server.Domain + server.DownloadFolderPath);
        InetAddress peer = InetAddress.getByName(url.getHost());
        // The URL's own port is used, or else the scheme's default (80 for http, 443 for https).
        // That number becomes the UDP port.
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();

        WifiSpeedTestResult result = new WifiSpeedTestResult();
        result.server = url.getHost();
        // The length field measured later counts from this moment, which is after the server
        // search.
        result.dateInMillis = System.currentTimeMillis();
        WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
        if (wifiInfo != null) {
            result.ssid = WifiUtils.stripQuotes(wifiInfo.getSSID());
            result.bssid = wifiInfo.getBSSID();
            result.linkSpeed = wifiInfo.getLinkSpeed();
            result.rssi = wifiInfo.getRssi();
        }
        // For example, a timeout of 15 s gives min(10000, 5000) = 5000 ms per direction.
        long phaseMs = Math.min(MAX_PHASE_MS, timeoutSec * 1000L / 3);

        DatagramSocket socket = new DatagramSocket();
        try {
            // Connecting makes sends go to peer:port and restricts receives to datagrams from it.
            socket.connect(peer, port);
            socket.setSoTimeout(LOST_AFTER_MS);

            report(1, null);
            double[] rtt = ping(socket);
            // Interruption is checked before the null result, so an interrupt during ping is
            // reported as interrupted even when nothing answered.
            if (interrupted) {
                report(4, new WifiSpeedTestError(WifiSpeedTestError.INTERRUPTED, "Interrupted"));
                return;
            }
            if (rtt == null) {
                report(3, new WifiSpeedTestError(WifiSpeedTestError.NO_RESPONSE, "No response from " + url.getHost()));
                return;
            }
            result.ping = (int) Math.round(rtt[0]);
            result.jitter = rtt[1];
            report(2, result.ping);

            // A short timeout lets the transfer loop refill, sweep losses, send progress and check
            // the end time at least every 100 ms.
            socket.setSoTimeout(100);
            // Download fills progress from 0 to 50 percent and upload from 50 to 100.
            long[] down = transfer(socket, 'D', phaseMs, 0, 50, result);
            if (!interrupted)
                result.downloadSpeed = Flow.mbps(down[0], down[2]);
            long[] up = interrupted ? null : transfer(socket, 'U', phaseMs, 50, 100, result);
            if (interrupted) {
                report(4, new WifiSpeedTestError(WifiSpeedTestError.INTERRUPTED, "Interrupted"));
                return;
            }
            // Index 0 holds the bytes and index 2 the elapsed ms. For example, 12,500,000 bytes in
            // 10,000 ms is 10 Mbps.
            result.uploadSpeed = Flow.mbps(up[0], up[2]);
            // These values are bytes divided by one million.
            result.downloadTransferredMb = down[0] / 1e6;
            result.uploadTransferredMb = up[0] / 1e6;
            // Index 1 holds the answered requests and index 3 the lost ones.
            result.downloadPacketLoss = Flow.lossPercent(down[1], down[3]);
            result.uploadPacketLoss = Flow.lossPercent(up[1], up[3]);
            result.length = System.currentTimeMillis() - result.dateInMillis;
        } finally {
            socket.close();
        }

        // The worse direction decides, and only a strictly greater value fails. With a threshold
        // of 10, a loss of 10.0 passes and 10.5 fails.
        if (Math.max(result.downloadPacketLoss, result.uploadPacketLoss) > packetLossThreshold) {
            report(3, new WifiSpeedTestError(WifiSpeedTestError.PACKET_LOSS, "Packet loss above " + packetLossThreshold + "%"));
        } else {
            report(5, result);
        }

        // The log is sent whether the test passed or failed the loss check.
        String log = new Gson().toJson(result);
        if (!sendRawLog(context, log)) {
            try {
                CounterRecord record = new CounterRecord();
                record.timestamp = System.currentTimeMillis();
                record.name = "logW";
                record.data = log;
                // A failure to store the record is swallowed, and the test simply ends.
                AppDatabase.getInstance(context).counterDao().insert(new CounterRecord[]{record});
                DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_W_BACKUP_RESULT);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Round trips of PING_COUNT ping frames, one at a time: {minimum, mean change between
     * consecutive ones} in ms, or null when none came back.
     */
    private double[] ping(DatagramSocket socket) throws Exception {
        byte[] in = new byte[HEADER + PAYLOAD];
        // The value -1 for last marks "no earlier answer", so the first answer adds no difference.
        double min = Double.MAX_VALUE, last = -1, diffSum = 0;
        int count = 0;
        for (int seq = 1; seq <= PING_COUNT && !interrupted; seq++) {
            long sent = System.nanoTime();
            // A ping request is the 8-byte header alone, with length 0.
            socket.send(new DatagramPacket(frame(seq, 'P', 0, 0), HEADER));
            long deadline = System.currentTimeMillis() + LOST_AFTER_MS;
            // Datagrams that are not this ping's answer, such as late answers to earlier pings,
            // are read and dropped until the 1000 ms deadline.
            while (System.currentTimeMillis() < deadline) {
                DatagramPacket packet = new DatagramPacket(in, in.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                ByteBuffer b = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
                if (b.getInt() == seq && b.get() == 'P' && b.get() == 'A') {
                    double ms = (System.nanoTime() - sent) / 1e6;
                    min = Math.min(min, ms);
                    if (last >= 0)
                        diffSum += Math.abs(ms - last);
                    last = ms;
                    count++;
                    break;
                }
            }
        }
        if (count == 0)
            return null;
        // With a single answer the jitter is 0.
        return new double[]{min, count > 1 ? diffSum / (count - 1) : 0};
    }

    /**
     * Keeps WINDOW requests of the given kind outstanding for phaseMs; a request unanswered for
     * LOST_AFTER_MS counts as lost. Returns {payload bytes answered, answered, elapsed ms, lost}.
     */
    private long[] transfer(DatagramSocket socket, char kind, long phaseMs, int fromPercent, int toPercent,
                            WifiSpeedTestResult result) throws Exception {
        byte[] in = new byte[HEADER + PAYLOAD];
        // Upload requests carry the payload, while download requests are the header alone.
        int size = kind == 'U' ? HEADER + PAYLOAD : HEADER;
        // This maps each sequence number to its send time in ms. Entries leave the map when they
        // are answered or declared lost.
        Map<Integer, Long> outstanding = new HashMap<>();
        Flow flow = new Flow();
        long start = System.currentTimeMillis();
        long end = start + phaseMs;
        long nextProgress = start + 200;
        // Sequence numbers restart at 1 for each phase. The kind byte keeps download answers apart
        // from upload answers.
        int seq = 0;
        while (!interrupted && System.currentTimeMillis() < end) {
            while (outstanding.size() < WINDOW) {
                seq++;
                outstanding.put(seq, System.currentTimeMillis());
                // Both kinds ask for PAYLOAD bytes in the length field, but only upload appends
                // them.
                socket.send(new DatagramPacket(frame(seq, kind, PAYLOAD, kind == 'U' ? PAYLOAD : 0), size));
            }
            DatagramPacket packet = new DatagramPacket(in, in.length);
            try {
                socket.receive(packet);
                ByteBuffer b = ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN);
                int answered = b.getInt();
                // An answer counts only if its kind matches, its state is 'A' and its sequence is
                // still outstanding. Duplicates and answers to requests already counted lost are
                // ignored.
                if (b.get() == kind && b.get() == 'A' && outstanding.remove(answered) != null)
                    flow.answered(kind == 'D' ? packet.getLength() - HEADER : PAYLOAD);
            } catch (SocketTimeoutException e) {
            }
            long now = System.currentTimeMillis();
            for (Iterator<Long> it = outstanding.values().iterator(); it.hasNext(); ) {
                // A request older than 1000 ms is counted lost, and its slot is refilled on the
                // next pass.
                if (now - it.next() > LOST_AFTER_MS) {
                    it.remove();
                    flow.lost++;
                }
            }
            if (now >= nextProgress) {
                nextProgress = now + 200;
                double rate = Flow.mbps(flow.bytes, now - start);
                // For example, 5000 ms into a 10000 ms upload phase gives 50 + 50 × 0.5 = 75.
                int percent = (int) (fromPercent + (toPercent - fromPercent) * Math.min(1.0, (now - start) / (double) phaseMs));
                // During upload, the finished download speed is repeated alongside the live upload
                // rate.
                notifyProgress(percent, kind == 'D' ? rate : result.downloadSpeed, kind == 'U' ? rate : 0);
            }
        }
        // Requests still outstanding when the phase ends count as neither answered nor lost.
        return new long[]{flow.bytes, flow.answered, System.currentTimeMillis() - start, flow.lost};
    }

    private static byte[] frame(int seq, char kind, int length, int payload) {
        // The buffer is zero-filled, so any payload after the header is zero bytes.
        ByteBuffer b = ByteBuffer.allocate(HEADER + payload).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(seq).put((byte) kind).put((byte) 'Q').putShort((short) length);
        return b.array();
    }

    /**
     * Counts of one direction and the rules that turn them into figures.
     */
    static final class Flow {
        long bytes, answered, lost;

        void answered(int payloadBytes) {
            bytes += payloadBytes;
            answered++;
        }

        /**
         * Megabits per second of bytes moved in elapsedMs; 0 for an empty window.
         */
        static double mbps(long bytes, long elapsedMs) {
            // Bits per ms equal kbit/s, and dividing by 1000 gives Mbit/s. For example, 1,250,000
            // bytes in 1000 ms is 10 Mbps.
            return elapsedMs <= 0 ? 0 : bytes * 8.0 / elapsedMs / 1000.0;
        }

        /**
         * Lost requests in percent of all that were settled (answered or lost).
         */
        static double lossPercent(long answered, long lost) {
            // For example, 950 answered and 50 lost give 5.0 percent.
            return answered + lost == 0 ? 0 : 100.0 * lost / (answered + lost);
        }
    }

    private void notifyProgress(final int percent, final double down, final double up) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so a listener set in the meantime
                // receives the update.
                if (listener != null)
                    listener.onTestProgress(percent, down, up);
            }
        });
    }

    /**
     * 0 started, 1 ping started, 2 ping finished, 3 fatal error, 4 interrupted, 5 finished.
     */
    private void report(final int what, final Object data) {
        // The data argument must match the case: an Integer for 2, an error for 3 and 4, and a
        // result for 5.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                switch (what) {
                    case 0: listener.onTestStarted(); break;
                    case 1: listener.onPingStarted(); break;
                    case 2: listener.onPingFinished((Integer) data); break;
                    case 3: listener.onTestFatalError((WifiSpeedTestError) data); break;
                    case 4: listener.onTestInterrupted((WifiSpeedTestError) data); break;
                    case 5: listener.onTestFinished((WifiSpeedTestResult) data); break;
                }
            }
        });
    }

    /**
     * Posts a Wi-Fi test log to the log server's /logs; true on HTTP 200. Also sends the "logW"
     * records that BackupWorker kept.
     */
    public static boolean sendRawLog(Context context, String json) {
        String server = ProbeHelper.getSendingResultsUrl(context);
        // When ProbeHelper gives no URL, the official server is used instead.
        if (server == null)
            server = SpeedTestRunner.OFFICIAL_SERVER;
        Response response = null;
        try {
            response = HttpHelper.postSync(server + "/logs", json);
            // Only HTTP 200 counts as sent. Any other code or any exception returns false.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_W_SENT_RESULT);
                return true;
            }
        } catch (Exception e) {
        } finally {
            // A response is closed on every path where one was obtained.
            if (response != null)
                response.close();
        }
        return false;
    }
}
