/*
 * Measures round trips over a TCP echo connection by sending small numbered packets at a fixed
 * interval and timing the echoes, while a RouterPinger probes the local gateway alongside. run
 * connects, starts a ReceiveThread, then the pinger and a SendThread, and waits for the sender
 * before stopping the others. It then closes the socket and reports success to the listener. The
 * sender records a PacketSample for each sequence number before writing, and the receiver stamps
 * the matching sample with its echo time, so a sample left without a received time counts as lost.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.os.Bundle;

import com.bradania.android.sdk.network.model.PacketSample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TreeMap;

public class TcpSpeedTest extends Thread implements ProbeSession.ProbeResult {

    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Checked by each ReceiveThread loop; run clears it once the sender ends, and volatile makes
     * that write visible to the receiver threads.
     */
    private volatile boolean running = true;
    private ProbeSession.FinishListener listener;

    private String host;
    private int port;
    private int testDuration;
    private int sendInterval;
    private short payloadLength;

    private long startTime;
    private long endTime;
    private String city;
    private int outOfOrderCount;
    private int invalidCount;

    private PacketSample[] samples;
    private RouterPinger routerPinger;

    private int timeout = 10000;
    private final int headerSize = 8;
    /**
     * Null means the key was absent and the socket keeps its default delay setting; only an
     * explicit value is applied.
     */
    private Boolean tcpNoDelay = null;

    private int reconnectCount = 0;
    private int errorCount = 0;

    /**
     * TcpSpeedTest main testing thread class.
     */
    public TcpSpeedTest(Context context, Bundle params, ProbeSession.FinishListener callback) {
        this.invalidCount = 0;
        this.outOfOrderCount = 0;
        this.listener = callback;

        // Without params the fields keep their defaults, with host, samples and the pinger null,
        // so run fails at connect and reports false.
        if (params == null) return;

        context = context.getApplicationContext();

        this.host = params.getString("host", "us-east-1.tcp-echo.example");
        this.port = params.getInt("port", 9999);

        this.testDuration = params.getInt("testDuration", 120);
        this.sendInterval = params.getInt("sleep", 200);
        this.payloadLength = params.getShort("payloadLength", (short) 47);

        if (params.containsKey("tcpNoDelay")) {
            this.tcpNoDelay = params.getBoolean("tcpNoDelay", true);
        }

        this.city = params.getString("city", "");

        // One slot per expected send plus 100 spare: the defaults give 120 * 1000 / 200 + 100 =
        // 700 slots, and a sleep of 0 throws ArithmeticException here.
        this.samples = new PacketSample[(testDuration * 1000 / sendInterval) + 100];

        // Sizes the router ping to outlast the TCP test by the socket timeout, so 120 s gives 130
        // pings and a 130000 ms deadline; these keys are written into the caller's Bundle before
        // RouterPinger reads it.
        int pingCount = testDuration + (timeout / 1000);
        params.putInt("pingCount", pingCount);
        params.putInt("pingDeadline", (testDuration * 1000) + timeout);
        this.routerPinger = new RouterPinger(context, params);

        EventLogger.init(context.getApplicationContext());
        EventLogger.logEvent("TCP_started", getProtocol() + "|" + getHost());
    }

    /**
     * Start main testing thread.
     */
    @Override
    public void run() {
        boolean success = false;
        try {
            // Starting connect and ping threads
            startTime = System.currentTimeMillis();
            socket = new Socket();
            // A linger of zero makes close reset the connection at once instead of waiting to
            // flush pending data.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(timeout);
            if (tcpNoDelay != null) {
                socket.setTcpNoDelay(tcpNoDelay);
            }
            socket.connect(new InetSocketAddress(host, port), timeout);

            ReceiveThread receiver = new ReceiveThread();
            receiver.start();
            // Waits until the receiver thread has started before pinging and sending, so echoes
            // are not sent before anyone reads; a receiver that has already ended counts as started.
            while (receiver.getState() == Thread.State.NEW) {
                NetworkUtils.sleep(100L);
            }
            routerPinger.start();

            SendThread sender = new SendThread();
            sender.start();

            // Waiting for the sender, then stopping the ping
            sender.join();
            routerPinger.stopPing();

            // Stopping the receiver
            running = false;
            // endTime is set only on this path, so after a failure getEndTime stays 0.
            endTime = System.currentTimeMillis();
            success = true;
        } catch (Exception e) {
        } finally {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }
            // Stopping Router ping
            if (routerPinger != null)
                routerPinger.stopPing();

            // Runs on every exit path, so the listener is called exactly once, with true only when
            // the sender finished and was joined.
            if (listener != null)
                listener.onFinished(success);
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * Several getters return fields other than their names suggest: count is test duration,
     * sequence is invalid count, ttl is reconnect count, hop count is out-of-order count, protocol
     * is city.
     */
    @Override
    public Integer getCount() {
        return testDuration;
    }

    @Override
    public Integer getInterval() {
        return sendInterval;
    }

    @Override
    public Integer getPacketSize() {
        return (int) this.payloadLength;
    }

    @Override
    public Integer getTimeout() {
        return this.timeout;
    }

    @Override
    public Integer getSequence() {
        return invalidCount;
    }

    @Override
    public Integer getTtl() {
        return reconnectCount;
    }

    @Override
    public Integer getLossCount() {
        return countSamples(false);
    }

    @Override
    public Integer getRoundTrips() {
        return countSamples(true);
    }

    /**
     * A sample counts as echoed once its receivedNanoTime is set; null slots are skipped,
     * including index 0, because sequence numbers start at 1.
     */
    private int countSamples(boolean echoed) {
        int count = 0;
        for (PacketSample sample : samples) {
            if (sample != null && (sample.receivedNanoTime != 0) == echoed)
                count++;
        }
        return count;
    }

    @Override
    public PacketSample[] getSamples() {
        return this.samples;
    }

    @Override
    public Integer getHopCount() {
        return outOfOrderCount;
    }

    @Override
    public TreeMap<Integer, String> getPingOutputs() {
        return this.routerPinger.getResults();
    }

    @Override
    public String getProtocol() {
        return this.city;
    }

    @Override
    public String getTestId() {
        return "TCP";
    }


    /**
     * Sends numbered packets at a fixed interval and reconnects when a write fails.
     */
    class SendThread extends Thread {

        @Override
        public void run() {

            short size = payloadLength;
            try {
                // Header layout, little-endian: bytes 0-3 hold the sequence number, 4-5 the marker
                // and 6-7 the payload length; the payload bytes stay zero, so each write is
                // payloadLength + 8 bytes, 55 with the defaults.
                ByteBuffer buffer = ByteBuffer.allocate(size + headerSize);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                byte[] magicBytes = new byte[]{78, 81}; // "NQ"
                ((Buffer) buffer).position(4);
                buffer.put(magicBytes);
                ((Buffer) buffer).position(6);
                buffer.putShort(payloadLength);

                outputStream = socket.getOutputStream();

                long start = System.currentTimeMillis();
                long test_end = start + (testDuration * 1000);

                int seq = 0;
                while (System.currentTimeMillis() < test_end) {
                    seq++;

                    try {
                        // Stops before indexing past the array; with the default sizing the time
                        // limit ends the loop first, after about 600 sends into 700 slots.
                        if (seq >= samples.length) break;

                        ((Buffer) buffer).position(0);
                        buffer.putInt(seq);

                        PacketSample sample = new PacketSample();
                        sample.sentTimeMillis = System.currentTimeMillis();
                        sample.sentNanoTime = System.nanoTime();
                        // The sample is stored before the write, so a packet whose write fails
                        // stays in the array unreceived and counts as lost.
                        samples[seq] = sample;

                        outputStream.write(buffer.array());
                    } catch (Exception e) {
                        // Retry connecting until it succeeds or the test time is over
                        do {
                            // Each attempt replaces the shared socket and starts a fresh
                            // ReceiveThread bound to it; the old receiver keeps its own socket
                            // until its read fails or running is cleared.
                            reconnectCount++;
                            socket = null;
                            try {
                                socket = new Socket();
                                if (tcpNoDelay != null) {
                                    socket.setTcpNoDelay(tcpNoDelay);
                                }
                                socket.setSoLinger(true, 0);
                                socket.setSoTimeout(timeout);
                                socket.connect(new InetSocketAddress(host, port), timeout);
                                outputStream = socket.getOutputStream();
                                inputStream = socket.getInputStream();
                                ReceiveThread receiver = new ReceiveThread();
                                receiver.start();
                                while (receiver.getState() == Thread.State.NEW) {
                                    NetworkUtils.sleep(100L);
                                }
                            } catch (UnknownHostException unknownHost) {
                                // An unresolvable host waits a full timeout before the next try;
                                // other connect errors retry at once.
                                NetworkUtils.sleep(timeout);
                                socket = null;
                            } catch (Exception connectFailure) {
                                socket = null;
                            }
                        } while (socket == null && System.currentTimeMillis() < test_end);
                    }
                    NetworkUtils.sleep(sendInterval);
                }
                // Keeps the sender alive for one socket timeout after the last send, so late
                // echoes can still arrive before run clears running.
                NetworkUtils.sleep(timeout);
            } catch (Exception e) {
            }
        }
    }

    class ReceiveThread extends Thread {
        // The socket this receiver was started for; a reconnect replaces the shared field, and this
        // receiver reads and closes only its own.
        private final Socket socket = TcpSpeedTest.this.socket;

        @Override
        public void run() {
            // Reading packet data
            int bytesRead = 0;
            try {
                InputStream inputStream = socket.getInputStream();
                byte[] packetBytes = new byte[1024];
                int last_seq = 0;
                while (running) {
                    // A read may return fewer bytes than asked for, so the loop keeps reading
                    // until the 8-byte header is complete or the stream ends.
                    for (int bytesReadSum = 0; bytesReadSum < headerSize; bytesReadSum += bytesRead) {
                        bytesRead = inputStream.read(packetBytes, bytesReadSum, headerSize - bytesReadSum);
                        if (bytesRead == -1) break;
                    }
                    if (bytesRead == -1) break;

                    // Wraps from index 0, so the header is parsed from the bytes just read; the
                    // payload read next overwrites the same array, and only its length is used
                    // after that.
                    ByteBuffer buffer = ByteBuffer.wrap(packetBytes);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    int seq = buffer.getInt();
                    short magic = buffer.getShort();         // "NA"
                    short srcPayloadLength = buffer.getShort();

                    for (int bytesReadSum = 0; bytesReadSum < srcPayloadLength; bytesReadSum += bytesRead) {
                        bytesRead = inputStream.read(packetBytes, bytesReadSum, srcPayloadLength - bytesReadSum);
                        if (bytesRead == -1) break;
                    }
                    if (bytesRead == -1) break;

                    final long nanoTime = System.nanoTime();
                    // Packets with the wrong marker, or with a sequence number past the end of the
                    // array, are counted invalid and not matched to a sample.
                    if (magic != 16718 || seq >= samples.length) {
                        invalidCount++;
                        continue;
                    }

                    PacketSample sample = samples[seq];
                    if (sample != null) {
                        sample.payloadLength = srcPayloadLength;
                        sample.receivedNanoTime = nanoTime;
                        samples[seq] = sample;

                        // last_seq holds the highest sequence seen so far, so receiving 5 then 3
                        // counts one out-of-order packet and keeps last_seq at 5.
                        if (last_seq > seq) {
                            outOfOrderCount++;
                        } else {
                            last_seq = seq;
                        }
                    } else {
                        // An echo for a slot that was never filled, such as sequence 0, is counted
                        // invalid.
                        invalidCount++;
                    }
                }
            } catch (Exception e) {
                // A read error, including a socket read timeout after 10 s of silence, ends this
                // receiver and closes its own socket; a normal stop or end of stream leaves
                // closing to run.
                try {
                    if (socket != null)
                        socket.close();
                } catch (Exception ex) {
                }
            }
        }
    }
}
