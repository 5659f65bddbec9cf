package com.bradania.android.sdk.b.udp;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;

/**
 * One Wi-Fi speed test: ping, download and upload over UDP against the speed server's peer.
 */
public class WifiSpeedTask {

    private WifiSpeedTestListener listener;
    private int timeoutSec = 60;
    private double packetLossThreshold = 10.0;
    private volatile boolean running = false;
    private volatile boolean interrupted = false;

    public WifiSpeedTask() {
    }

    public void setListener(WifiSpeedTestListener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setPacketLossThreshold(double packetLossThreshold) {
        this.packetLossThreshold = packetLossThreshold;
    }

    public boolean isRunning() {
        return running;
    }

    public void interrupt() {
        interrupted = true;
    }

    public void start(Context context) {
        throw new UnsupportedOperationException("not yet");
    }

    public static boolean sendRawLog(Context context, String json) {
        return false;
    }
}
