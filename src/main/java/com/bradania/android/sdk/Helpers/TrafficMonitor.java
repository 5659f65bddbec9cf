/*
 * Measures device-wide network throughput by sampling the total byte counters from TrafficStats
 * twice, a fixed interval apart, on a background thread. The difference is converted to megabits
 * per second in each direction and handed to a StatusListener as a Status. The status is flagged
 * as traffic in use when either speed is above the threshold. A single shared instance is created
 * lazily through getInstance.
 */
package com.bradania.android.sdk.Helpers;

import android.net.TrafficStats;

import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;

public class TrafficMonitor {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance.
     */
    private static volatile TrafficMonitor instance;

    /**
     * Threshold in megabits per second; a sample above it in either direction sets the traffic
     * flag.
     */
    double usageThresholdMbps = 0.512;
    /**
     * Sampling window of 5000 ms; it is also the divisor when bytes are turned into a rate.
     */
    int sampleIntervalMs = 5 * 1000;


    public static TrafficMonitor getInstance() {
        if(instance == null) {
            // Locks on DebugLogManager.class rather than this class; any code locking that class
            // shares the lock.
            synchronized (DebugLogManager.class) {
                if(instance == null) {
                    instance = new TrafficMonitor();
                }
            }
        }
        return instance;
    }

    private TrafficMonitor(){}

    public void measureTraffic(StatusListener listener){

        if(listener == null) {
            return;
        }

        // Each call starts its own thread, so the listener is called on that thread and not on the
        // caller's.
        Thread checker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // These are totals across all interfaces since boot, so only the difference
                    // between the two readings matters.
                    long startRxBytes = TrafficStats.getTotalRxBytes();
                    long startTxBytes = TrafficStats.getTotalTxBytes();

                    NetworkUtils.sleep(sampleIntervalMs);

                    long endRxByte = TrafficStats.getTotalRxBytes();
                    long endTxByte = TrafficStats.getTotalTxBytes();
                    long rxBytesInInterval = endRxByte - startRxBytes;
                    long txBytesInInterval = endTxByte - startTxBytes;

                    // Bits are divided by seconds and then by one million; 3,200,000 bytes in 5 s
                    // gives 25,600,000 / 5 / 1,000,000 = 5.12 Mbps.
                    double rxSpeedMbps = (rxBytesInInterval * 8.0) / (sampleIntervalMs / 1000.0) / 1000000.0;
                    double txSpeedMbps = (txBytesInInterval * 8.0) / (sampleIntervalMs / 1000.0) / 1000000.0;

                    listener.onStatus(new Status(rxSpeedMbps > usageThresholdMbps || txSpeedMbps > usageThresholdMbps, NetworkUtils.roundDouble(rxSpeedMbps, 2), NetworkUtils.roundDouble(txSpeedMbps, 2)));

                }catch (Exception e){
                    // Any failure is reported as traffic in use, with -1 for both speeds so
                    // callers can tell it apart from a measured zero.
                    listener.onStatus(new Status(true, -1, -1));
                }
            }
        });
        checker.start();
    }

    public int getSampleIntervalMs() {
        return sampleIntervalMs;
    }

    public interface StatusListener {
        void onStatus(Status status);
    }

    public class Status {
        boolean userUsesTraffic;
        double rxSpeed;
        double txSpeed;

        public Status(boolean userUsesTraffic, double rxSpeed, double txSpeed){
            this.userUsesTraffic = userUsesTraffic;
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
        }

        public boolean isUserUseTraffic() {
            return userUsesTraffic;
        }

        public double getRxSpeed() {
            return rxSpeed;
        }

        public double getTxSpeed() {
            return txSpeed;
        }

        @Override
        public String toString() {
            return "Status{" +
                    "isUserUseTraffic=" + userUsesTraffic +
                    ", rxSpeed=" + rxSpeed +
                    ", txSpeed=" + txSpeed +
                    '}';
        }
    }
}
