package com.bradania.android.sdk.speedtest;

import android.content.Context;

import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.udp.WifiSpeedTask;

/**
 * Public entry of the Wi-Fi speed test: one listener for all tests, one task at a time.
 */
public class WifiSpeedTestRunner {

    private static WifiSpeedTestListener listener;
    private static WifiSpeedTask task;

    /**
     * A null timeout (seconds) or packet loss threshold (percent) leaves the task's default.
     */
    public static synchronized void startTest(Context context, Integer timeout, Double packetLoss) {
        if (task != null && task.isRunning())
            return;
        task = new WifiSpeedTask();
        task.setListener(listener);
        if (timeout != null)
            task.setTimeout(timeout);
        if (packetLoss != null)
            task.setPacketLossThreshold(packetLoss);
        task.start(context);
    }

    public static synchronized void interruptTest() {
        if (task != null)
            task.interrupt();
    }

    public static synchronized void setListener(WifiSpeedTestListener newListener) {
        listener = newListener;
        if (task != null)
            task.setListener(newListener);
    }
}
