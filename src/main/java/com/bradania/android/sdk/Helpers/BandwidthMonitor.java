package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;

import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.Workers.monitors.PassiveMeasurementThread;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that estimates download and upload speeds in Mbps on a background thread.
 * It also keeps optional sample buffers and baselines for traffic deltas.
 */
public class BandwidthMonitor {

    private static BandwidthMonitor instance;
    private Thread monitorThread = null;

    private Config config = null;
    private Context context = null;
    private Location location = null;

    // Tracks current download and upload speeds in Mbps, initialized as invalid(-1.0)
    private volatile double rxSpeed = -1.0;
    private volatile double txSpeed = -1.0;

    // Stores a list of recent download and upload speed measurements
    private volatile List<Double> rxSamples = new ArrayList<>();
    private volatile List<Double> txSamples = new ArrayList<>();

    // Flag to enable or disable sample collection logic
    private volatile boolean collecting = false;

    // Baseline traffic counters used to calculate delta usage
    private long rxStartBytes = 0;           // Baseline total received bytes (Wi-Fi + mobile)
    private long txStartBytes = 0;           // Baseline total transmitted bytes (Wi-Fi + mobile)

    // Dedicated baseline counters for mobile-only traffic to enable Wi-Fi vs mobile usage
    private long mobileRxStartBytes = 0;     // Baseline mobile-only received bytes
    private long mobileTxStartBytes = 0;     // Baseline mobile-only transmitted bytes

    // Private constructor to prevent external instantiation and enforce singleton pattern
    private BandwidthMonitor() {}

    /**
     * Returns the singleton instance of BandwidthMonitor.
     * Instantiates it lazily with double-checked locking.
     */
    public static BandwidthMonitor getInstance() {
        // The double-checked locking relies on instance being published safely. The field is not
        // volatile.
        if (instance == null) {
            synchronized (BandwidthMonitor.class) {
                if (instance == null) {
                    instance = new BandwidthMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * Starts monitoring network bandwidth using TrafficStats.
     * Prevents multiple monitor threads from running concurrently.
     *
     * @param context  Application context
     * @param location Approximate user location (used for config retrieval)
     */
    public void start(Context context, Location location) {
        this.context = context;
        this.location = location;

        // Avoid reinitialization if already running
        if (monitorThread != null && monitorThread.getState() != Thread.State.TERMINATED) return;

        startMonitorThread();
    }

    /**
     * Initializes and starts the monitoring thread.
     * The thread periodically calculates current download/upload speeds
     * using TrafficStats deltas and stores them for further analysis.
     * It uses deviation thresholds from remote config or defaults to detect stable measurements.
     */
    private void startMonitorThread() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Records the active-test flag so that an active/passive switch can be
                    // detected after each tick.
                    boolean testingState = PassiveMeasurementsService.activeTestRunning;
                    double deviancePercentActive = 30;
                    double deviancePercent = 30;

                    try {
                        config = ProbeHelper.loadConfig(context, location);
                        if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                            deviancePercentActive = config.getSettings().getPassiveMeasurement().getThroughputPercentLimitForActiveTests(context);
                            deviancePercent = config.getSettings().getPassiveMeasurement().getThroughputPercentLimitForNonActiveTests(context);
                        }
                    } catch (Exception ex) {
                        // Use default values if failure occurs
                    }

                    // Lists to store recent speed measurements and stable readings
                    List<Double> rxGauges = new ArrayList<>();
                    List<Double> txGauges = new ArrayList<>();
                    List<Double> rxMeasurements = new ArrayList<>();
                    List<Double> txMeasurements = new ArrayList<>();

                    while (!Thread.interrupted()) {
                        String networkType = PassiveMeasurementThread.previousSignal.activeConnType;
                        // Fallback to system-detected network type if not available from previous signal
                        if (networkType == null) {
                            networkType = NetworkUtils.getCurrentNetworkType(context);
                        }

                        long start = System.currentTimeMillis();

                        // Record initial TrafficStats bytes transferred (in MB)
                        double rxInit = getTotalRxMb();
                        double txInit = getTotalTxMb();

                        // Sleep for 200 ms to take a delta measurement interval
                        Thread.sleep(200);

                        long timeDelta = System.currentTimeMillis() - start;
                        double rxMb = getTotalRxMb() - rxInit;
                        double txMb = getTotalTxMb() - txInit;

                        // Convert megabyte deltas to Mbps: (megabytes * 8 bits) / (milliseconds / 1000 sec)
                        double rxSpeed = (rxMb * 8) / (timeDelta / 1000.0);
                        double txSpeed = (txMb * 8) / (timeDelta / 1000.0);

                        // Collect sample if measurement is active
                        if (collecting) {
                            rxSamples.add(rxSpeed);
                            txSamples.add(txSpeed);
                        }

                        // Determine allowed deviation percentage for stability detection
                        double deviance = (PassiveMeasurementsService.activeTestRunning) ? deviancePercentActive : deviancePercent;
                        deviance = deviance / 100;

                        // If service state changed (active <-> passive), reset gauges to avoid skew
                        if (testingState != PassiveMeasurementsService.activeTestRunning) {
                            rxGauges.clear();
                            txGauges.clear();
                        }

                        // Track recent rx speed readings
                        rxMeasurements.add(rxSpeed);
                        // A sliding window of the last 5 raw readings smooths single spikes before
                        // the stability check.
                        if (rxMeasurements.size() > 5) rxMeasurements.remove(0);
                        double currentRxSpeed = average(rxMeasurements);

                        if (!rxGauges.isEmpty()) {
                            // Check for sudden deviation; reset if above threshold
                            double averageAll = average(rxGauges);
                            // If the windowed speed differs from the gauge average by more than
                            // the allowed fraction, the stable run restarts. For example, with a
                            // 30% allowance and an average of 10 Mbps, 13.5 Mbps resets the
                            // gauges.
                            if (Math.abs(currentRxSpeed - averageAll) / averageAll > deviance) {
                                rxGauges.clear();
                            }

                            // Accept average if enough stable readings
                            if (rxGauges.size() >= 5) {
                                BandwidthMonitor.this.rxSpeed = average(rxGauges);
                            }
                            if (rxGauges.size() < 5) BandwidthMonitor.this.rxSpeed = -1.0;
                        }

                        // Ignore slow readings on slow networks
                        if (!isLowSpeedNetwork(currentRxSpeed, networkType)) {
                            rxGauges.add(currentRxSpeed);
                        }

                        // Track recent tx speed readings
                        txMeasurements.add(txSpeed);
                        if (txMeasurements.size() > 5) txMeasurements.remove(0);
                        double currentTxSpeed = average(txMeasurements);

                        if (!txGauges.isEmpty()) {
                            // Check for sudden deviation; reset if above threshold
                            double averageAll = average(txGauges);
                            if (Math.abs(currentTxSpeed - averageAll) / averageAll > deviance) {
                                txGauges.clear();
                            }

                            // Accept average if enough stable readings
                            if (txGauges.size() >= 5) {
                                BandwidthMonitor.this.txSpeed = average(txGauges);
                            }
                            if (txGauges.size() < 5) BandwidthMonitor.this.txSpeed = -1.0;
                        }

                        // Add only if not a slow network measurement
                        if (!isLowSpeedNetwork(currentTxSpeed, networkType)) {
                            txGauges.add(currentTxSpeed);
                        }

                        // Update local test mode tracker
                        testingState = PassiveMeasurementsService.activeTestRunning;
                    }
                } catch (Exception ignored) {
                    // Ignore interruption or sampling errors
                }

                // Reset speeds on stop or failure
                rxSpeed = -1.0;
                txSpeed = -1.0;
            }
        });

        monitorThread.start();
    }

    /**
     * Stops the monitoring thread and resets current speed values.
     */
    public void stop() {
        // Interrupt monitoring thread if running
        if (monitorThread != null) {
            // Interruption ends the loop at its check, or inside Thread.sleep through
            // InterruptedException.
            monitorThread.interrupt();
            monitorThread = null;
        }

        // Reset current speeds
        rxSpeed = -1.0;
        txSpeed = -1.0;
    }

    /**
     * Evaluates whether a speed measurement is likely from a slow network,
     * based on the measured speed and the reported network type.
     *
     * @param currentSpeed Measured download/upload speed in Mbps
     * @param networkType  Reported network technology (e.g., GPRS, HSPA, etc.)
     * @return true if the network is likely in a low-speed state and should be discarded
     */
    public boolean isLowSpeedNetwork(double currentSpeed, String networkType) {
        // Threshold rules for 2G (GPRS/EDGE/etc.)
        if (currentSpeed < 0.064 && ("GPRS".contentEquals(networkType)
                || "EDGE".contentEquals(networkType)
                || "CDMA".contentEquals(networkType)
                || "1xRTT".contentEquals(networkType)
                || "IDEN".contentEquals(networkType)
                || "GSM".contentEquals(networkType))) {
            return true;
        }

        // Threshold rules for 3G (UMTS/HSPA/etc.)
        if (currentSpeed < 0.128 && ("UMTS".contentEquals(networkType)
                || "EVDO_0".contentEquals(networkType)
                || "EVDO_A".contentEquals(networkType)
                || "HSUPA".contentEquals(networkType)
                || "HSDPA".contentEquals(networkType)
                || "EVDO_B".contentEquals(networkType)
                || "EHRPD".contentEquals(networkType)
                || "HSPAP".contentEquals(networkType)
                || "HSPA".contentEquals(networkType)
                || "TD_SCDMA".contentEquals(networkType))) {
            return true;
        }

        // Threshold rule for any network type
        if (currentSpeed < 0.384) return true;

        return false;
    }

    /**
     * Returns the most recent download speed estimate in Mbps.
     *
     * @return Latest valid download speed, or -1.0 if unavailable/unstable
     */
    public synchronized double getRxSpeed() {
        return rxSpeed;
    }

    /**
     * Returns the most recent upload speed estimate in Mbps.
     *
     * @return Latest valid upload speed, or -1.0 if unavailable/unstable
     */
    public synchronized double getTxSpeed() {
        return txSpeed;
    }

    /**
     * Starts collecting individual RX/TX speed samples on each speed calculation tick.
     */
    public synchronized void startCollecting() {
        collecting = true;
    }

    /**
     * Stops collecting samples and discards the ones collected so far.
     */
    public synchronized void stopCollecting() {
        // Discards collected samples as well as stopping collection. A caller that needs them must
        // read them first.
        this.collecting = false;
        rxSamples.clear();
        txSamples.clear();
    }

    /**
     * Returns a snapshot of currently collected download speed samples and clears the buffer.
     *
     * @return List of download speed samples (in Mbps), or empty list if none collected
     */
    public synchronized List<Double> getRxSamples() {
        // Returns a copy and clears the buffer, so each sample is delivered once. The monitor
        // thread adds samples without this lock.
        List<Double> samples = new ArrayList<>(rxSamples);
        rxSamples.clear();
        return samples;
    }

    /**
     * Returns a snapshot of currently collected upload speed samples and clears the buffer.
     *
     * @return List of upload speed samples (in Mbps), or empty list if none collected
     */
    public synchronized List<Double> getTxSamples() {
        List<Double> samples = new ArrayList<>(txSamples);
        txSamples.clear();
        return samples;
    }

    /**
     * Calculates the average of a list of speed values.
     *
     * @param values List of numeric samples
     * @return Average value, or 0.0 if list is null or empty or the average is not a non-negative number
     */
    private double average(List<Double> values) {
        if (values == null || values.isEmpty()) return 0.0;

        double sum = 0.0;
        for (double val : values) sum += val;

        double average = sum / values.size();
        // A negative mean is returned as 0.0, and a NaN mean fails the test and also becomes 0.0.
        return (average >= 0) ? average : 0.0;
    }

    /**
     * Returns the total number of bytes received from network start
     *
     * @return Total RX bytes in megabytes (1 MB = 1,000,000 bytes)
     */
    private double getTotalRxMb() {
        return TrafficStats.getTotalRxBytes() / 1e6;
    }

    /**
     * Returns the total number of bytes transmitted from network start
     *
     * @return Total TX bytes in megabytes (1 MB = 1,000,000 bytes)
     */
    private double getTotalTxMb() {
        return TrafficStats.getTotalTxBytes() / 1e6;
    }


    /**
     * Records the current total and mobile traffic counters as the baseline
     * for {@link #getTrafficDeltas()}.
     */
    public void snapshotTrafficCounters() {
        try {
            rxStartBytes = TrafficStats.getTotalRxBytes();
            txStartBytes = TrafficStats.getTotalTxBytes();
            mobileRxStartBytes = TrafficStats.getMobileRxBytes();
            mobileTxStartBytes = TrafficStats.getMobileTxBytes();
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns total and mobile traffic used since the last snapshot.
     *
     * @return Long[4] = totalRxBytes, totalTxBytes, mobileRxBytes, mobileTxBytes
     */
    public Long[] getTrafficDeltas() {
        // Values are relative to the last snapshotTrafficCounters call. Without one the baselines
        // are 0 and the deltas are the absolute counters.
        return new Long[] {
                TrafficStats.getTotalRxBytes() - rxStartBytes,
                TrafficStats.getTotalTxBytes() - txStartBytes,
                TrafficStats.getMobileRxBytes() - mobileRxStartBytes,
                TrafficStats.getMobileTxBytes() - mobileTxStartBytes
        };
    }
}
