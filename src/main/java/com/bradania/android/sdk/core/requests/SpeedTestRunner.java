/*
 * Runs a network speed test on its own worker thread: it finds a server, pings it, runs
 * multi-threaded download and upload stages, and reports each stage to a listener on the main
 * thread through a Handler. While the transfers run, helper threads sample Wi-Fi link speed and
 * RSSI, gateway ping times, cell info and phone state into shared fields. run() later combines
 * these with router byte counters from a shared UpnpInternetStats instance into a SpeedTestResult.
 * After the result is posted, a background thread builds a JSON report with device, location, cell
 * and sample data. sendLog POSTs that report, retrying with growing waits, and stores it in the
 * Room database after the last failure. Callers set the listener and options and then call start;
 * stop only sets a flag that the stages poll.
 */
package com.bradania.android.sdk.core.requests;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.bradania.android.sdk.Helpers.EuRegionChecker;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Helpers.IndoorDetector;
import com.bradania.android.sdk.Helpers.LocationTracker;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Helpers.UpnpInternetStats;
import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.Workers.monitors.PoorDominanceWorker;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.network.DownloadThread;
import com.bradania.android.sdk.network.UploadThread;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.Ping;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.speedtest.CommandRunner;
import com.bradania.android.sdk.speedtest.ConnectionInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that start() can hand this instance to a new Thread; run() then carries
 * out the whole test on that thread, while listener callbacks arrive on the main thread.
 */
public class SpeedTestRunner implements Runnable {

    /**
     * Stage codes travel as Message.what from the worker to the main-thread handler, and
     * notifyListener maps each code to one listener callback. The worker stores some of them in
     * stage. FETCH_SERVER, TEST_FAILED, WARNING and the two PROGRESS codes are only sent as events
     * and are never stored.
     */
    private static final int TESTSTAGE_START = 1;
    private static final int TESTSTAGE_PING = 2;
    private static final int TESTSTAGE_PING_END = 3;
    private static final int TESTSTAGE_DOWNLOAD = 4;
    private static final int TESTSTAGE_DOWNLOAD_END = 5;
    private static final int TESTSTAGE_UPLOAD = 6;
    private static final int TESTSTAGE_UPLOAD_END = 7;
    private static final int TESTSTAGE_COMPLETED = 8;
    private static final int TESTSTAGE_TESTS_INTERRUPTED = 9;
    private static final int TESTSTAGE_DOWNLOAD_PROGRESS = 10;
    private static final int TESTSTAGE_UPLOAD_PROGRESS = 11;
    /**
     * Sent when the server lookup reports an error or succeeds with a null server; the listener
     * gets onFetchServerFailed without the message text.
     */
    private static final int TESTSTAGE_FETCH_SERVER = 12;
    private static final int TESTSTAGE_FIND_SERVER = 13;
    private static final int TESTSTAGE_TEST_FAILED = 14;
    private static final int TESTSTAGE_WARNING = 15;

    /**
     * Number of retries sendLog makes after its first attempt. With 3, a report gets up to four
     * POST attempts (retryCount 0 to 3) before it is written to the database.
     */
    private static final int MAX_RETRY_MPS_COUNT = 3;
    /**
     * Fallback base URL for sendLog and sendLogFromDb when ProbeHelper returns no results URL;
     * "/logs" is appended to it.
     */
    public static final String OFFICIAL_SERVER = "https://probe-logger.example";

    // processed data
    private int stage;
    /**
     * Percent of the current transfer stage's measuring window, computed as 100 * elapsed /
     * window. It can go past 100 on the last sample and is set to 100 when a stage ends.
     */
    private int progress;
    /**
     * Minimum pre-test RTT truncated to whole milliseconds, or -1 when no ping sample came back.
     */
    private int ping;
    /**
     * Mean absolute difference between consecutive pre-test RTT samples, or -1 when there are
     * fewer than two samples.
     */
    private double jitter;
    /**
     * Holds the smoothed value shown in progress events while sampling runs. At the end of the
     * stage it is overwritten with the unsmoothed measured speed in Mbit/s, and that value goes
     * into the result.
     */
    private double downloadSpeed;
    private double uploadSpeed;
    private long startTime, endTime;
    /**
     * MiB summed from the totalBytes of the threads counted at the end of the stage, rounded to 4
     * decimals.
     */
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    /**
     * Thread count at the end of the stage. It can exceed the starting count when the measured
     * speed triggers extra threads.
     */
    private int downloadThreadsUsed;
    private int uploadThreadsUsed;
    /**
     * Application context taken in start, so no Activity is held by the worker or helper threads.
     */
    private Context context;
    /**
     * Handler bound to the main Looper, created in start; sendMessage drops messages while it is
     * null.
     */
    private Handler handler;
    /**
     * Filled by the LocationTracker callback during the test. The values stay 0 when no fix with
     * non-zero accuracy arrives, and a 0 later makes buildAndSendResult request a fresh fix.
     */
    private double latitude, longitude;
    private double accuracy;
    private double altitude;
    private float speed;
    /**
     * Target server. When it is null, run() looks one up and ends the test if the lookup yields
     * none.
     */
    private Server server = null;
    private SpeedTestListener listener;
    private SpeedTestListener.AfterTestUserInfo afterTestUserInfo;
    /**
     * setOptions calls copy on this instance and never replaces the field, so the object passed
     * into the result is the runner's own.
     */
    private SpeedTestOptions testOptions = new SpeedTestOptions();
    /**
     * Keyed by System.currentTimeMillis() at insertion, with the sample's speed in kbit/s as
     * value. Each transfer stage clears its map first, and entries older than the configured
     * window are removed before each insert.
     */
    TreeMap<Long, Long> downloadSlidingWindow = new TreeMap<>();
    TreeMap<Long, Long> uploadSlidingWindow = new TreeMap<>();

    private Thread thread = null;

    /**
     * Static, so one UPnP collection is shared by every runner instance; run() reuses an
     * unfinished or still valid one instead of creating another.
     */
    public static UpnpInternetStats upnpService = null;
    /**
     * Written by stop() on the caller's thread and read by the worker; volatile makes the write
     * visible without locking.
     */
    private volatile boolean stopRequested = false;

    /**
     * Set true by the ping thread and cleared by stopPingMonitor or when the ping loop ends; the
     * read loop stops on the next line after it turns false.
     */
    private boolean pingRunning;
    private Thread pingThread;
    private Thread telephonyThread;
    /**
     * Assigned on the telephony thread and read by stopPhoneStateMonitor on the worker thread, so
     * it is volatile.
     */
    private volatile Looper telephonyLooper;
    private boolean wifiRunning;
    /**
     * The sample lists are created fresh in each run() and filled by the monitor threads or the
     * stage loops, then handed to the result builder.
     */
    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Double> linkSpeedSamples;
    private ArrayList<Integer> rssiSamples;
    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;
    private Thread wifiThread;
    /**
     * A variation coefficient above this value for either link speed or signal level marks the
     * Wi-Fi as unstable and raises a warning.
     */
    private double instabilityThreshold = 15;
    /**
     * These hold MD5 hex digests of the last recorded state texts, not the texts, so that an
     * unchanged state is not stored twice.
     */
    private String lastServiceStateText = "";
    private String lastSignalStrengthsText = "";
    PhoneStateListener phoneStateListener;
    /**
     * Router byte counters captured at the four IDX_* points. They stay 0 for any point recorded
     * while not on Wi-Fi.
     */
    private long[] crossTrafficStats = new long[4];
    /**
     * Accumulates the text of every UPnP result with code 300, from both run()'s listener and
     * recordCrossTraffic's, and is reported as CrossTrafficStatsErrors.
     */
    private String crossTrafficErrors = "";
    private boolean isUnstableWifi = false;
    private boolean isCrossTraffic = false;
    /**
     * Latest ServiceState from NetworkUtils.listenServiceState, registered on API 28 and later;
     * buildAndSendResult reads its cell bandwidths.
     */
    private ServiceState serviceState = null;
    /**
     * Filled once per second by the poor dominance thread through
     * PoorDominanceWorker.recordPoorDominance.
     */
    private SparseIntArray poorDominance;
    private Thread poorDominanceThread;
    /**
     * Maps a millisecond timestamp to the state text seen at that moment; only changes are added.
     */
    private HashMap<Long, String> serviceStateMap;
    private HashMap<Long, String> signalStrengthsMap;
    /**
     * RTT samples from the pre-test ping, also the source of jitter.
     */
    private List<Float> preTestPingSamples;

    public SpeedTestRunner() {
    }

    /**
     * With a server given here, run() skips the server lookup.
     */
    public SpeedTestRunner(Server server) {
        this.server = server;
    }

    public void setListener(SpeedTestListener listener) {
        this.listener = listener;
    }

    /**
     * Told the user's IP and ISP, as the tested server saw them, when a test completes.
     */
    public void setAfterTestUserInfo(SpeedTestListener.AfterTestUserInfo afterTestUserInfo) {
        this.afterTestUserInfo = afterTestUserInfo;
    }

    /**
     * A null argument falls back to a new default SpeedTestOptions before copying.
     */
    public void setOptions(SpeedTestOptions options) {
        if (options == null) {
            options = new SpeedTestOptions();
        }
        testOptions.copy(options);
    }

    /**
     * Returns at once if a test is already running. Otherwise it resets the result fields and runs
     * the test on a new thread. A null context fails at getApplicationContext.
     */
    public void start(Context context) {

        // setup handler for main thread
        this.context = context.getApplicationContext();
        // Forwards what and obj to notifyListener, so every listener callback runs on the main
        // thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                notifyListener(msg.what, msg.obj);
            }
        };

        // The handler is rebuilt before this check, so a second call during a test replaces it
        // even though no new test starts.
        if (thread != null) {
            return; // test already in progress
        } else {
            // ConnectionInfo's shared info string is cleared so that the report adds it as "CF"
            // only if this test sets it again.
            ConnectionInfo.cloudflareInfo = "";
            stopRequested = false;
        }

        // clear results
        stage = TESTSTAGE_START;
        // START is sent before the fields are reset and before the worker exists; the listener's
        // onTestStarted runs on the main thread.
        sendMessage(stage, true);
        progress = 0;
        ping = 0;
        jitter = 0.0;
        downloadSpeed = 0.0;
        uploadSpeed = 0.0;
        startTime = 0;
        endTime = 0;
        downloadTransferredMb = 0.0;
        uploadTransferredMb = 0.0;
        downloadThreadsUsed = 0;
        uploadThreadsUsed = 0;

        // Location is reset so that a fix from an earlier test is never reported for this one.
        altitude = 0.0;
        latitude = 0.0;
        accuracy = 0.0;
        longitude = 0.0;
        speed = 0;

        // A non-null thread marks a test in progress. Every exit path in run() sets it back to
        // null.
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Static and replaced by each completed test. The background sender reads it right after it is
     * built, so a later test can replace it while a send is in progress.
     */
    public static SpeedTestResult lastResult = null;

    /**
     * Only sets the flag. The test ends at the next check: before or after the ping stage, or in a
     * transfer loop when the whole progress percent is a multiple of 19.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * Runs the server lookup on a new thread and delivers the result on the main thread. On error
     * an empty Message is sent, so the callback receives a null Server.
     */
    public static void findBestServer(Context context, final SpeedTestListener.GetBestServer listener) {
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                listener.getBestServerCallback((Server) msg.obj);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                SpeedRequestManager.findServer(context, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Message msg = new Message();
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // msg.obj stays null here, which getBestServerCallback receives as null.
                        handler.sendMessage(new Message());
                    }
                }, false);
            }
        }).start();
    }

    /**
     * The worker body. It sets up helpers, picks a server, then runs the ping, download and upload
     * stages, checks Wi-Fi stability and cross traffic, and builds the result. Every stage failure
     * returns early. Any Throwable is reported as TEST_FAILED after the monitors are stopped.
     */
    @Override
    public void run() {
        try {
            // On API 28 and later the callback only keeps the latest ServiceState; nothing is
            // registered on older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                NetworkUtils.listenServiceState(context, new NetworkUtils.ServiceStateCallback() {
                    @Override
                    public void onServiceStateReceived(ServiceState state) {
                        serviceState = state;
                    }
                });

            // Indoor detection is optional: a failure to register is ignored and only removes
            // IndoorProbability from the report.
            try {
                IndoorDetector.getInstance().registerTransitions(context);
            } catch (Exception ignore) {
            }

            // This listener is active until the first recordCrossTraffic call replaces it; here
            // only error texts (code 300) are kept.
            UpnpInternetStats.ResultListener resultListener = new UpnpInternetStats.ResultListener() {
                @Override
                public void onResult(int code, Object result) {
                    if (code == 300) {
                        crossTrafficErrors += result;
                    }
                }
            };

            // An unfinished service is kept and only gets the new listener. Otherwise a new one is
            // made and started if none exists or the old one is not valid; a finished but valid
            // service is kept as is without a listener change.
            if (upnpService != null && !upnpService.isFinished()) {
                upnpService.setListener(resultListener);
            } else {
                if (upnpService == null || !upnpService.isValid()) {
                    upnpService = new UpnpInternetStats(context, resultListener);
                    upnpService.start();
                }
            }

            // The callback may fire at any point in the test, and a fix with zero accuracy is
            // ignored. Failures to start location requests are ignored, leaving the location at 0.
            try {
                new LocationTracker(context).startLocationRequest(context, new LocationTracker.LocationResultListener() {
                    @Override
                    public void onLocationFound(Location location) {
                        if (location != null && location.getAccuracy() != 0) {
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            accuracy = location.getAccuracy();
                            altitude = location.getAltitude();
                            speed = location.getSpeed();
                        }
                    }
                });
            } catch (Exception ignore) {
            }

            // New lists each run so that samples from an earlier test on this instance are never
            // reported again.
            linkSpeedSamples = new ArrayList<>();
            pingToRouterSamples = new ArrayList<>();
            rssiSamples = new ArrayList<>();
            downloadUsedThreadSamples = new ArrayList<>();
            uploadUsedThreadSamples = new ArrayList<>();
            poorDominance = new SparseIntArray();
            serviceStateMap = new HashMap<>();
            signalStrengthsMap = new HashMap<>();
            stage = TESTSTAGE_FIND_SERVER;
            sendMessage(stage, true);
            // The null check right after the lookup only sees a server if the callback has already
            // run by the time findServer returns.
            if (server == null) {

                SpeedRequestManager.findServer(context, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        server = (Server) result;
                        if (server == null) {
                            sendMessage(TESTSTAGE_FETCH_SERVER, "Success request but null server");
                        }
                    }

                    @Override
                    public void onError(String errorMessage) {
                        sendMessage(TESTSTAGE_FETCH_SERVER, errorMessage);
                    }
                }, false);

                // No server ends the test here, before the ping. No interrupted message is sent,
                // only FETCH_SERVER from the callback.
                if (server == null) {
                    thread = null;
                    return;
                }
            }

            //check stop threads action
            if (stopRequested) {
                stage = TESTSTAGE_TESTS_INTERRUPTED;
                sendMessage(stage, "'stop threads' action. before PING stage");
                thread = null;
                return;
            }

            // Taken just before the ping, so the test length covers the ping, both transfers and
            // the pauses between them.
            startTime = System.currentTimeMillis();
            // The ping stage sets ping, jitter and preTestPingSamples, which the result builder
            // reads.
            boolean state = runPingStage();

            //check stop threads action or unexpected fail ping stage
            if (!state) {
                thread = null;
                return;
            }
            if (stopRequested) {
                stage = TESTSTAGE_TESTS_INTERRUPTED;
                sendMessage(stage, "'stop threads' action. after PING stage");
                thread = null;
                return;
            }

            // Marks the test as active. Each exit path after this point sends false, either in the
            // failure branches or at the end of run().
            NetworkUtils.sendActiveTestBroadcast(context, true);
            // Waits up to 25 x 100 ms = 2.5 s for the UPnP service to finish before the first
            // counter read; after that the test goes on regardless.
            for (int i = 0; i < 25 && !upnpService.isFinished(); i++) {
                NetworkUtils.sleep(100);
                DebugLogger.log("SpeedTest", "Waiting UPNP devices...");
            }

            // The Wi-Fi and gateway ping monitors return at once when Wi-Fi is not connected; the
            // poor dominance and phone state monitors always start.
            startWifiRssiMonitor();
            startPingMonitor();
            startPoorDominanceMonitor();
            startPhoneStateMonitor();

            // Short pause so the monitors are running before the download begins.
            NetworkUtils.sleep(500);

//////////////// DOWNLOAD STAGE ///////////////////////
            double downloadMbStart = getDownloadMb();
            // Captures the router's received-byte counter at the start of the download.
            recordCrossTraffic(IDX_DOWNLOAD_START);
            long downloadStartTime = System.currentTimeMillis();
            ArrayList<Long> downloadSamples = new ArrayList<>();
            // A single thread is forced when NetworkUtils says so; otherwise the configured
            // download count is used.
            int threadCount = NetworkUtils.isSingleThreadRequired(context) ? 1 : testOptions.getDownloadThreadsCount();
            state = runDownloadStage(threadCount, downloadSamples);
            // The stage has already sent its interrupted message. Here the monitors are stopped
            // and the active broadcast is cleared before returning.
            if (!state) {
                thread = null;
                NetworkUtils.sendActiveTestBroadcast(context, false);
                stopThreads();
                return;
            }
            // Wall time for the whole stage, including the connection wait, the warm-up skip and
            // the 500 ms pause at the end of runDownloadStage.
            long downloadElapsedMs = System.currentTimeMillis() - downloadStartTime;
            double downloadMbEnd = getDownloadMb();
            // App-wide received MiB from TrafficStats over the stage, which also counts any other
            // traffic of this app in that time.
            double myDownloadMb = downloadMbEnd - downloadMbStart;
            recordCrossTraffic(IDX_DOWNLOAD_END);
//////////////////////////////////////////////////////
            NetworkUtils.sleep(500);

//////////////// UPLOAD STAGE ////////////////////////
            double uploadMbStart = getUploadMb();
            recordCrossTraffic(IDX_UPLOAD_START);
            long uploadStartTime = System.currentTimeMillis();
            ArrayList<Long> uploadSamples = new ArrayList<>();
            // Same single-thread rule, with the upload count from options.
            threadCount = NetworkUtils.isSingleThreadRequired(context) ? 1 : testOptions.getUploadThreadsCount();
            state = runUploadStage(threadCount, uploadSamples);
            if (!state) {
                thread = null;
                NetworkUtils.sendActiveTestBroadcast(context, false);
                stopThreads();
                return;
            }
            long uploadElapsedMs = System.currentTimeMillis() - uploadStartTime;
            double uploadMbEnd = getUploadMb();
            double myUploadMb = uploadMbEnd - uploadMbStart;
            recordCrossTraffic(IDX_UPLOAD_END);
//////////////////////////////////////////////////////

            stopThreads();
            // Lets the monitor threads wind down before their sample lists are read.
            NetworkUtils.sleep(500);

            // Maps each RSSI sample to a 0 to 10 level so that its variation can be compared with
            // link speed on the same threshold.
            ArrayList<Double> wifiSignalLevelSamples = new ArrayList<>();
            for (Integer rssi : rssiSamples) {
                wifiSignalLevelSamples.add((double) WifiManager.calculateSignalLevel(rssi, 11));
            }
            double linkSpeedVariation = NetworkUtils.calculateVariationCoefficient(linkSpeedSamples);
            double wifiSignalLevelVariation = NetworkUtils.calculateVariationCoefficient(wifiSignalLevelSamples);

            // Either measure above the threshold is enough to flag the Wi-Fi as unstable; the flag
            // goes into the report as isUnstableWifi.
            if (linkSpeedVariation > instabilityThreshold || wifiSignalLevelVariation > instabilityThreshold) {
                isUnstableWifi = true;
                sendMessage(TESTSTAGE_WARNING, "Your wi-fi is unstable at the moment");
            }

            endTime = System.currentTimeMillis();

            // These stay null if the computation below throws, and null values are left out of the
            // result and the report.
            Float crossTrafficDownloadTransferredMb = null;
            Float crossTrafficUploadTransferredMb = null;
            Float crossTrafficDownloadSpeed = null;
            Float crossTrafficUploadSpeed = null;
            try {
                // Router byte deltas turned into MiB. For example, 157,286,400 bytes gives 150
                // MiB.
                crossTrafficDownloadTransferredMb = (crossTrafficStats[IDX_DOWNLOAD_END] - crossTrafficStats[IDX_DOWNLOAD_START]) / 1024f / 1024f;
                crossTrafficUploadTransferredMb = (crossTrafficStats[IDX_UPLOAD_END] - crossTrafficStats[IDX_UPLOAD_START]) / 1024f / 1024f;
                // The larger of the TrafficStats delta and the threads' own total is taken as this
                // test's traffic, so that neither undercount inflates the cross traffic.
                double maxDownloadTransferredMb = Math.max(myDownloadMb, downloadTransferredMb);
                double maxUploadTransferredMb = Math.max(myUploadMb, uploadTransferredMb);
                // Other devices' traffic in Mbit/s. For example, the router saw 150 MiB, this test
                // 100 MiB, over 10 s: (150 - 100) * 8 / 10 = 40.
                crossTrafficDownloadSpeed = (float) ((crossTrafficDownloadTransferredMb - maxDownloadTransferredMb) * 8 / (downloadElapsedMs / 1000.0));
                crossTrafficUploadSpeed = (float) ((crossTrafficUploadTransferredMb - maxUploadTransferredMb) * 8 / (uploadElapsedMs / 1000.0));
                crossTrafficDownloadSpeed = NetworkUtils.roundFloat(crossTrafficDownloadSpeed, 2);
                crossTrafficUploadSpeed = NetworkUtils.roundFloat(crossTrafficUploadSpeed, 2);
                crossTrafficDownloadTransferredMb = NetworkUtils.roundFloat(crossTrafficDownloadTransferredMb, 4);
                crossTrafficUploadTransferredMb = NetworkUtils.roundFloat(crossTrafficUploadTransferredMb, 4);
            } catch (Exception ignore) {
            }
            // A negative value becomes null. This happens when the router counters were not
            // recorded (they stay 0 off Wi-Fi) or when the router counted less than this test.
            if (crossTrafficDownloadSpeed != null && crossTrafficDownloadSpeed < 0) {
                crossTrafficDownloadSpeed = null;
            }
            if (crossTrafficUploadSpeed != null && crossTrafficUploadSpeed < 0) {
                crossTrafficUploadSpeed = null;
            }

            // Cross traffic above 10% of the measured speed is flagged. With a download of 80
            // Mbit/s, anything above 8 Mbit/s raises the warning.
            if (crossTrafficDownloadSpeed != null
                    && crossTrafficDownloadSpeed > downloadSpeed * 0.1) {
                isCrossTraffic = true;
                sendMessage(TESTSTAGE_WARNING, "Heavy use on your local network (download)");
            }
            if (crossTrafficUploadSpeed != null
                    && crossTrafficUploadSpeed > uploadSpeed * 0.1) {
                isCrossTraffic = true;
                sendMessage(TESTSTAGE_WARNING, "Heavy use on your local network (upload)");
            }

            // All figures above, plus the sample lists filled by the monitors, go into the result
            // that the listener and the report receive.
            lastResult = new SpeedTestResult.Builder(context)
                    .date(new Date())
                    .targetServer(server)
                    .ping(ping)
                    .downloadSpeed((float) downloadSpeed)
                    .uploadSpeed((float) uploadSpeed)
                    .length(endTime - startTime)
                    .latitude(latitude)
                    .longitude(longitude)
                    .accuracy(accuracy)
                    .speed(speed)
                    .altitude(altitude)
                    .downloadTransferredMb(downloadTransferredMb)
                    .uploadTransferredMb(uploadTransferredMb)
                    .downloadSamples(downloadSamples)
                    .uploadSamples(uploadSamples)
                    .pingToRouterSamples(pingToRouterSamples)
                    .linkSpeedSamples(linkSpeedSamples)
                    .RSSISamples(rssiSamples)
                    .downloadCrossTrafficSpeed(crossTrafficDownloadSpeed)
                    .uploadCrossTrafficSpeed(crossTrafficUploadSpeed)
                    .downloadCrossTrafficTransferredMb(crossTrafficDownloadTransferredMb)
                    .uploadCrossTrafficTransferredMb(crossTrafficUploadTransferredMb)
                    .crossTrafficStatsErrors(crossTrafficErrors)
                    .downloadThreadsUsed(downloadThreadsUsed)
                    .uploadThreadsUsed(uploadThreadsUsed)
                    .testOptions(testOptions)
                    .jitter((int) jitter)
                    .preTestPingSamples(preTestPingSamples)
                    .downloadUsedThreadSamples(downloadUsedThreadSamples)
                    .uploadUsedThreadSamples(uploadUsedThreadSamples)
                    .build();

            // COMPLETED carries the result object; notifyListener also uses it for the after-test
            // user info.
            stage = TESTSTAGE_COMPLETED;
            sendMessage(stage, lastResult);

            // The report is sent on its own thread, and the worker clears thread right after
            // starting it. A new test can therefore start while an earlier report is still being
            // sent or retried.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (lastResult != null && lastResult.isValid()) {
                            // Results against the custom server are not passed to saveTestResult
                            // but are still reported through buildAndSendResult.
                            if (lastResult.getServer().Id != Server.CUSTOM_SERVER_ID) {
                                SpeedRequestManager.saveTestResult(context, lastResult, true);
                            }
                            // clone gives the sender its own copy of poorDominance as it stands
                            // now.
                            buildAndSendResult(context, lastResult, poorDominance.clone(), serviceStateMap, signalStrengthsMap);
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();

            thread = null;
        } catch (Throwable e) {
            // Monitors are stopped first so that no helper thread outlives a failed test.
            stopThreads();
            thread = null;
            sendMessage(TESTSTAGE_TEST_FAILED, e.getMessage());
        }
        // Reached on success and after a Throwable. The early returns inside the try skip it,
        // including those before the active broadcast was ever sent.
        NetworkUtils.sendActiveTestBroadcast(context, false);
    }

    /**
     * Stops all four monitors; each stop method is a no-op for a monitor that was never started.
     */
    private void stopThreads() {
        stopWifiMonitor();
        stopPingMonitor();
        stopPoorDominanceMonitor();
        stopPhoneStateMonitor();
    }

    /**
     * Total bytes received by this app's UID in MiB; run() uses the difference between two calls.
     * 0 is returned if the call throws.
     */
    private double getDownloadMb() {
        try {
            return TrafficStats.getUidRxBytes(android.os.Process.myUid()) / 1024.0 / 1024;
        } catch (Exception ignore) {
        }
        return 0.0;
    }

    /**
     * Same as getDownloadMb, for bytes sent by this UID.
     */
    private double getUploadMb() {
        try {
            return TrafficStats.getUidTxBytes(android.os.Process.myUid()) / 1024.0 / 1024;
        } catch (Exception ignore) {
        }
        return 0.0;
    }

    /**
     * Positions in crossTrafficStats; download positions take code 100 results and upload
     * positions take code 200 results.
     */
    private static final int IDX_DOWNLOAD_START = 0;
    private static final int IDX_DOWNLOAD_END = 1;
    private static final int IDX_UPLOAD_START = 2;
    private static final int IDX_UPLOAD_END = 3;

    /**
     * Asks the UPnP service for the router's counters and stores the next matching result at
     * index. Does nothing off Wi-Fi, leaving that slot as it was.
     */
    private void recordCrossTraffic(int index) {
        if (!NetworkUtils.isWifiConnected(context)) {
            return;
        }
        UpnpInternetStats.ResultListener resultListener = new UpnpInternetStats.ResultListener() {
            @Override
            public void onResult(int code, Object result) {
                // The index is captured by this listener, so a result always lands in the slot of
                // the call that set the listener.
                if ((index == IDX_DOWNLOAD_START || index == IDX_DOWNLOAD_END) && code == 100) {
                    crossTrafficStats[index] = Long.valueOf(result.toString());
                } else if ((index == IDX_UPLOAD_START || index == IDX_UPLOAD_END) && code == 200) {
                    crossTrafficStats[index] = Long.valueOf(result.toString());
                } else if (code == 300) {
                    crossTrafficErrors += result;
                }
            }
        };
        // Replaces the previous listener, so a result for an earlier index arriving after this
        // call is handled by this listener instead.
        upnpService.setListener(resultListener);
        upnpService.collectData();
    }

    /**
     * Pings the Wi-Fi gateway on a separate thread and appends each reply's RTT to
     * pingToRouterSamples. Off Wi-Fi no thread is started and the list stays empty.
     */
    private void startPingMonitor() {
        if (!NetworkUtils.isWifiConnected(context)) {
            return;
        }

        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                pingRunning = true;
                // Whole seconds covering both transfer stages plus 2 s. For example, (10000 +
                // 10000 + 2000) / 1000 = 22.
                int pingTimeout = (testOptions.getDownloadTimeMs() + testOptions.getUploadTimeMs() + 2000) / 1000;
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Gateway address from the DHCP info, formatted as dotted IPv4 text for the ping
                // command.
                String ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
                try {
                    // ping the wifi gateway once per second for the duration of both transfer stages
                    String cmd = "ping -i 1 -n -s 32 -t 128 -w " + pingTimeout + " -W 10 -v " + ip;
                    Process pingProcess = Runtime.getRuntime().exec(cmd);

                    // The same timeout as a local deadline, so the loop also ends if ping keeps
                    // printing after its own time limit.
                    long deadline = System.currentTimeMillis() + pingTimeout * 1000;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                    String line;
                    // Ends when ping closes its output, the deadline passes, or stopPingMonitor
                    // clears pingRunning. Each check happens only after a line is read.
                    while ((line = reader.readLine()) != null && System.currentTimeMillis() < deadline && pingRunning) {
                        try {
                            // Header and summary lines, and any line without "time=", carry no
                            // reply time and are skipped.
                            if (line.isEmpty()
                                    || line.contains("statistics") || line.contains("min/avg/max/mdev")
                                    || line.contains("bytes of data.") || line.contains(" packets transmitted, ")
                                    || !line.contains("time=")) {
                                continue;
                            }
                            // For "... icmp_seq=1 ttl=64 time=3.21 ms", the text between "time="
                            // and "ms" is "3.21 ", and Double.valueOf ignores the trailing space
                            // to give 3.21.
                            int indexFrom = line.lastIndexOf("time=");
                            int indexTo = line.lastIndexOf("ms");
                            if (indexFrom < 0 || indexTo < 0) {
                                continue;
                            }
                            String rttText = line.substring(indexFrom + 5, indexTo);
                            pingToRouterSamples.add(Double.valueOf(rttText));
                        } catch (Exception ignore) {
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // Cleared on every exit, so the flag also shows whether the ping loop is still
                    // reading.
                    pingRunning = false;
                }
            }
        });
        pingThread.start();
    }

    /**
     * Listens to service-state and signal-strength changes on a dedicated Looper thread until
     * stopPhoneStateMonitor quits that Looper.
     */
    private void startPhoneStateMonitor() {
        telephonyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A PhoneStateListener created without an executor delivers its callbacks on the
                // Looper of the creating thread, so the Looper is prepared before the listener is
                // made.
                Looper.prepare();
                telephonyLooper = Looper.myLooper();
                phoneStateListener = new PhoneStateListener() {
                    /* Get the Signal strength from the provider, each time there is an update */
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        super.onSignalStrengthsChanged(signalStrength);
                        if (signalStrength != null) {
                            try {
                                // The new text is stored only when its digest differs from the
                                // last one, so repeated identical updates add no entries.
                                if (!NetworkUtils.md5Hex(signalStrength.toString()).contentEquals(lastSignalStrengthsText)) {
                                    signalStrengthsMap.put(System.currentTimeMillis(), signalStrength.toString());
                                    lastSignalStrengthsText = NetworkUtils.md5Hex(signalStrength.toString());
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        super.onServiceStateChanged(serviceState);
                        if (serviceState != null) {
                            try {
                                // Same change check as signal strength, kept apart through
                                // lastServiceStateText.
                                if (!NetworkUtils.md5Hex(serviceState.toString()).contentEquals(lastServiceStateText)) {
                                    serviceStateMap.put(System.currentTimeMillis(), serviceState.toString());
                                    lastServiceStateText = NetworkUtils.md5Hex(serviceState.toString());
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                };
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Registration is undone in stopPhoneStateMonitor with LISTEN_NONE.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                // Blocks and dispatches the listener's callbacks until the Looper is quit.
                Looper.loop();
            }
        });
        telephonyThread.start();
    }

    /**
     * Once per second, passes the current cell list to PoorDominanceWorker, which updates
     * poorDominance, until the thread is interrupted.
     */
    private void startPoorDominanceMonitor() {
        poorDominanceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt during sleep throws InterruptedException, which the outer catch
                    // takes, ending the thread.
                    while (!Thread.interrupted()) {
                        PoorDominanceWorker.recordPoorDominance(CellRecord.getAllCellInfo(context), poorDominance);
                        Thread.sleep(1000);
                    }
                } catch (Exception ignore) {
                }
            }
        });
        poorDominanceThread.start();
    }

    /**
     * Samples Wi-Fi link speed and RSSI once per second on a separate thread; off Wi-Fi no thread
     * is started and both lists stay empty.
     */
    private void startWifiRssiMonitor() {
        if (!NetworkUtils.isWifiConnected(context)) {
            return;
        }

        wifiThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wifiRunning = true;
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                    // One link-speed and RSSI sample per second while wifiRunning is true. The
                    // WifiInfo is fetched for each sample, as it is a snapshot.
                    while (wifiRunning) {
                        // A null link speed skips only that sample, while RSSI is still recorded
                        // for the same second.
                        Integer wifiLinkSpeed = ConnectionInfo.getWifiLinkSpeed(context);
                        if (wifiLinkSpeed != null) {
                            linkSpeedSamples.add(Double.valueOf(wifiLinkSpeed.doubleValue()));
                        }
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        rssiSamples.add(wifiInfo.getRssi());
                        Thread.sleep(1000);
                    }
                } catch (Exception ignore) {
                }
            }
        });
        wifiThread.start();
    }

    /**
     * The flag stops the read loop at its next line. The interrupt ends nothing that is blocked in
     * readLine; ping ends on its own -w limit.
     */
    private void stopPingMonitor() {
        pingRunning = false;
        if (pingThread != null) {
            pingThread.interrupt();
        }
    }

    private void stopPoorDominanceMonitor() {
        if (poorDominanceThread != null) {
            poorDominanceThread.interrupt();
        }
    }

    /**
     * Clearing the flag ends the loop after the current sleep; the interrupt cuts that sleep
     * short.
     */
    private void stopWifiMonitor() {
        wifiRunning = false;
        if (wifiThread != null) {
            wifiThread.interrupt();
        }
    }

    /**
     * The listener is unregistered with LISTEN_NONE, and the thread's Looper is quit, which
     * interrupting alone does not do.
     */
    private void stopPhoneStateMonitor() {
        // Each step has its own catch, so a failure to unregister still lets the Looper quit and
        // the thread end.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception ignore) {
        }
        try {
            if (telephonyLooper != null) {
                telephonyLooper.quit();
            }
            if (telephonyThread != null) {
                telephonyThread.interrupt();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Pings the server domain, then sets ping from the minimum RTT and jitter from the sample
     * deltas, and reports PING_END with the ping, or an interrupted message if connectivity is
     * gone.
     */
    protected boolean runPingStage() {
        try {
            stage = TESTSTAGE_PING;
            sendMessage(stage, true);
            Ping.PingResult pingResult = Ping.pingDetailed(server.Domain, 10, 5, 0.2);
            preTestPingSamples = new ArrayList<>(pingResult.rttSamples);
            List<Float> jitterDeltas = new ArrayList<>();
            Float previousPing = -1f;
            float jitterSum = 0;
            // Jitter sums the absolute change between neighbouring samples. For 20, 24 and 21 ms
            // the deltas are 4 and 3, so jitter = 7 / 2 = 3.5.
            for (Float rtt : preTestPingSamples) {
                if (previousPing != -1) {
                    float jitterDelta = Math.abs(rtt - previousPing);
                    jitterDeltas.add(jitterDelta);
                    jitterSum += jitterDelta;
                }
                previousPing = rtt;
            }
            if (preTestPingSamples.isEmpty()) {
                ping = -1;
            } else {
                // The minimum RTT is used rather than the mean, truncated toward zero, so 18.9 ms
                // gives 18.
                ping = (int) pingResult.minRtt;
            }
            if (jitterDeltas.isEmpty()) {
                jitter = -1;
            } else {
                jitter = jitterSum / jitterDeltas.size();
            }

            // Connectivity is checked after the pings; without it, the listener gets an
            // interrupted message instead of the ping result.
            if (NetworkUtils.isAlwaysEnabled(context)) {
                stage = TESTSTAGE_PING_END;
                sendMessage(stage, ping);
            } else {
                stage = TESTSTAGE_TESTS_INTERRUPTED;
                sendMessage(stage, "No connection. PING stage");
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Runs the download threads for the configured time, samples their byte counts at fixed
     * intervals, and derives a speed in Mbit/s. It adds threads when the speed is high enough and
     * returns false on connection timeout, lost connectivity or stop.
     */
    protected boolean runDownloadStage(int threadCount, List<Long> downloadSamples) {
        stage = TESTSTAGE_DOWNLOAD;
        sendMessage(stage, true);

        // The custom server uses its own download URL; any other server uses a fixed file under
        // its download folder.
        String target = "";
        if (server.Id != null && server.Id == Server.CUSTOM_SERVER_ID) {
            target = server.CustomDownloadURL;
        } else {
            target = server.Scheme + "://" + server.Domain + server.DownloadFolderPath + "image31.jpg";
        }

        // Room for the extra threads is made up front; only the first threadCount are started now
        // and the rest start as the speed grows.
        DownloadThread[] down = new DownloadThread[threadCount + testOptions.getAdditionalThreadsCount()];
        for (int i = 0; i < down.length; i++) {
            // Each thread gets a random getId value, so no two requests share a URL.
            down[i] = new DownloadThread(i, target + "?getId=" + UUID.randomUUID().toString());
        }

        for (int i = 0; i < threadCount; i++) {
            down[i].start();
        }

        // Shared deadline for the first byte from any started thread.
        long connectionDeadline = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();

        //wait for first connections
        boolean gotBytes = false;
        // Polls the started threads with no sleep until one has read a byte. Past the deadline,
        // every thread is told to stop and the stage fails.
        while (!gotBytes) {
            for (int i = 0; i < threadCount; i++) {
                if (down[i].bytesRead != 0) {
                    gotBytes = true;
                    break;
                }
                if (System.currentTimeMillis() > connectionDeadline) {
                    //timed out
                    for (int j = 0; j < down.length; j++) {
                        down[j].limitReached = true;
                    }
                    stage = TESTSTAGE_TESTS_INTERRUPTED;
                    sendMessage(stage, "Connection timeout. DOWNLOAD stage");
                    return false;
                }
            }
        }
        //download has now started, so begin sampling
        if (testOptions.getSkipFirstSamplesTimeMs() > 0) {
            NetworkUtils.sleep(testOptions.getSkipFirstSamplesTimeMs());
            for (int i = 0; i < threadCount; i++) {
                down[i].resetBytesRead();
            }
        }

        downloadSlidingWindow.clear();
        // Measuring window is the download time minus the warm-up, at least 1 ms. For example,
        // 10000 - 2000 = 8000 ms.
        long measureMs = Math.max(1, testOptions.getDownloadTimeMs() - testOptions.getSkipFirstSamplesTimeMs());
        long downStartTime = System.currentTimeMillis();
        long downLastTime = downStartTime;
        long downLastBytes = 0;
        long sampleTook = 0;
        double measuredSpeed = 0.0;

        while (true) {
            try {
                //check stop threads action or no connection
                if ((int) (sampleTook * 100L / measureMs) % 19 == 0
                        && (!NetworkUtils.isAlwaysEnabled(context) || stopRequested)) {
                    for (int i = 0; i < down.length; i++) {
                        down[i].limitReached = true;
                    }
                    stage = TESTSTAGE_TESTS_INTERRUPTED;
                    sendMessage(stage, "No connection or 'stop threads' action. DOWNLOAD stage");
                    return false;
                }

                // One sample per interval; sampleTook is measured from downStartTime, so the time
                // spent in each loop pass is included.
                NetworkUtils.sleep(testOptions.getDownloadSampleTimeMs());
                long downCurrentTime = System.currentTimeMillis();
                long curTransferred = 0;
                boolean finished = true;

                // Only threads below threadCount are summed; finished is true only when all of
                // them are done.
                for (int i = 0; i < threadCount; i++) {
                    finished = finished && down[i].isFinished();
                    curTransferred += down[i].bytesRead;
                }
                sampleTook = downCurrentTime - downStartTime;

                // Bytes * 8 / ms is kbit/s. For example, 1,250,000 bytes in 1000 ms gives
                // 10,000,000 / 1000 = 10000 kbit/s. The first value is the average since start,
                // the second the rate since the last sample.
                long downloadSampleSpeed = curTransferred * 8 / sampleTook;
                long downloadDeltaSpeed = (curTransferred - downLastBytes) * 8 / (downCurrentTime - downLastTime);
                downloadSamples.add(downloadDeltaSpeed);
                if (testOptions.isValidSlidingWindow()) {
                    // Entries older than the window are dropped from the oldest key up before the
                    // new sample is added.
                    while (!downloadSlidingWindow.isEmpty() && System.currentTimeMillis() - downloadSlidingWindow.firstKey() > testOptions.getDownloadValidSlidingWindowTimeMs()) {
                        downloadSlidingWindow.remove(downloadSlidingWindow.firstKey());
                    }
                    downloadSlidingWindow.put(System.currentTimeMillis(), downloadDeltaSpeed);
                }

                long avgDownloadSampleTotal = 0;
                for (int j = 0; j < downloadSamples.size(); j++) {
                    avgDownloadSampleTotal += downloadSamples.get(j);
                }
                // The larger of the running average and the mean of all deltas, in Mbit/s. The
                // mean uses long division, so totals 25001 over 2 samples give 12500, or 12.5
                // Mbit/s.
                measuredSpeed = Math.max(downloadSampleSpeed, avgDownloadSampleTotal / downloadSamples.size()) / 1000d;
                if (testOptions.isValidSlidingWindow()) {
                    avgDownloadSampleTotal = 0;
                    for (Long speed : downloadSlidingWindow.keySet()) {
                        avgDownloadSampleTotal += downloadSlidingWindow.get(speed);
                    }
                    // With a valid sliding window, its mean replaces the value above, so only
                    // recent samples count.
                    measuredSpeed = avgDownloadSampleTotal / downloadSlidingWindow.size() / 1000d;
                }

                // Adds one thread when speed per thread exceeds the limit. With a 25 Mbit/s limit,
                // 2 threads at 60 Mbit/s give 60 / 25 = 2.4 > 2, so a third thread starts.
                if (measuredSpeed / testOptions.getSpeedLimitForAdditionalThreadsMbps() > threadCount) {
                    // threadCount never goes past down.length, so at most
                    // getAdditionalThreadsCount() extra threads are added.
                    if (threadCount < down.length) {
                        threadCount++;
                    }
                    for (int j = 0; j < threadCount; j++) {
                        // Only threads never started are started; threads that were already
                        // running are left alone.
                        if (down[j].getState() == Thread.State.NEW) {
                            down[j].start();
                        }
                    }
                }
                // One entry per sample, recording the thread count after any growth.
                downloadUsedThreadSamples.add(threadCount);

                // Integer percent of the window; it can exceed 100 on the last sample, which
                // notifyListener caps.
                progress = (int) (100L * sampleTook / measureMs);
                // The shown speed moves at most 10% per sample from its last value, which smooths
                // the progress display.
                downloadSpeed = smoothSpeed(downloadSpeed, measuredSpeed);
                Double[] progressDetails = {(double) progress, downloadSpeed, curTransferred / 1024.0 / 1024.0};
                sendMessage(TESTSTAGE_DOWNLOAD_PROGRESS, progressDetails);
                // The stage ends once the window has passed or every counted thread has finished.
                if (sampleTook >= measureMs || finished) {
                    break;
                }
                downLastBytes = curTransferred;
                downLastTime = downCurrentTime;
            } catch (Exception e) {
                break;
            }
        }
        // Totals come from totalBytes, which the warm-up reset does not clear (bytesRead is
        // reset instead). Only the first threadCount threads are summed and stopped here.
        long totalRead = 0;
        for (int i = 0; i < threadCount; i++) {
            totalRead += down[i].totalBytes;
            down[i].limitReached = true;
        }
        progress = 100;

        // The total is reported in MiB, rounded to 4 decimals. For example, 52,428,800 bytes gives
        // 50.0.
        downloadTransferredMb = NetworkUtils.roundDouble(totalRead / 1024.0 / 1024.0, 4);
        // The final speed is the last measured value, not the smoothed one.
        downloadSpeed = measuredSpeed;
        stage = TESTSTAGE_DOWNLOAD_END;
        sendMessage(stage, downloadSpeed);
        downloadThreadsUsed = threadCount;

        // Pause before returning so the stopped threads can wind down before the next stage.
        NetworkUtils.sleep(500);
        return true;
    }

    /**
     * Same flow as runDownloadStage, using bytesWritten, resetBytesWritten and the upload options
     * and sliding window.
     */
    protected boolean runUploadStage(int threadCount, List<Long> uploadSamples) {
        stage = TESTSTAGE_UPLOAD;
        sendMessage(stage, true);

        String target = "";
        if (server.Id != null && server.Id == Server.CUSTOM_SERVER_ID) {
            target = server.CustomUploadURL;
        } else {
            // The custom server uses its own upload URL; any other server uses an upload script
            // under its upload folder, named with the server's Script value.
            target = server.Scheme + "://" + server.Domain + server.UploadFolderPath + "upload." + server.Script;
        }

        UploadThread[] up = new UploadThread[threadCount + testOptions.getAdditionalThreadsCount()];

        for (int i = 0; i < up.length; i++) {
            up[i] = new UploadThread(i, target + "?getId=" + UUID.randomUUID().toString());
        }
        for (int i = 0; i < threadCount; i++) {
            up[i].start();
        }

        long connectionDeadline = System.currentTimeMillis() + testOptions.getConnectionTimeoutMs();

        //wait for first connections
        boolean gotBytes = false;
        while (!gotBytes) {
            for (int i = 0; i < threadCount; i++) {
                // The first stage of waiting ends when any started upload thread has written a
                // byte.
                if (up[i].bytesWritten != 0) {
                    gotBytes = true;
                    break;
                }
                if (System.currentTimeMillis() > connectionDeadline) {
                    //timed out
                    for (int j = 0; j < up.length; j++) {
                        up[j].limitReached = true;
                    }
                    stage = TESTSTAGE_TESTS_INTERRUPTED;
                    sendMessage(stage, "Connection timeout. UPLOAD stage");
                    return false;
                }
            }
        }
        //upload has now started, so begin sampling
        if (testOptions.getSkipFirstSamplesTimeMs() > 0) {
            NetworkUtils.sleep(testOptions.getSkipFirstSamplesTimeMs());
            for (int i = 0; i < threadCount; i++) {
                up[i].resetBytesWritten();
            }
        }

        uploadSlidingWindow.clear();
        // Measuring window is the upload time minus the warm-up, at least 1 ms.
        long measureMs = Math.max(1, testOptions.getUploadTimeMs() - testOptions.getSkipFirstSamplesTimeMs());
        long upStartTime = System.currentTimeMillis();
        long upLastTime = upStartTime;
        long upLastBytes = 0;
        long sampleTook = 0;
        double measuredSpeed = 0.0;

        while (true) {
            try {
                //check stop threads action or no connection
                if ((int) (sampleTook * 100L / measureMs) % 19 == 0
                        && (!NetworkUtils.isAlwaysEnabled(context) || stopRequested)) {
                    for (int i = 0; i < up.length; i++) {
                        up[i].limitReached = true;
                    }
                    stage = TESTSTAGE_TESTS_INTERRUPTED;
                    sendMessage(stage, "No connection or 'stop threads' action. UPLOAD stage");
                    return false;
                }
                NetworkUtils.sleep(testOptions.getUploadSampleTimeMs());
                long upCurrentTime = System.currentTimeMillis();
                long curTransferred = 0;
                boolean finished = true;

                for (int i = 0; i < threadCount; i++) {
                    finished = finished && up[i].isFinished();
                    curTransferred += up[i].bytesWritten;
                }
                sampleTook = upCurrentTime - upStartTime;

                // Bytes written * 8 / ms gives kbit/s, as in the download stage.
                long uploadSampleSpeed = curTransferred * 8 / sampleTook;
                long uploadDeltaSpeed = (curTransferred - upLastBytes) * 8 / (upCurrentTime - upLastTime);
                uploadSamples.add(uploadDeltaSpeed);
                if (testOptions.isValidSlidingWindow()) {
                    while (!uploadSlidingWindow.isEmpty() && System.currentTimeMillis() - uploadSlidingWindow.firstKey() > testOptions.getUploadValidSlidingWindowTimeMs()) {
                        uploadSlidingWindow.remove(uploadSlidingWindow.firstKey());
                    }
                    uploadSlidingWindow.put(System.currentTimeMillis(), uploadDeltaSpeed);
                }

                long avgUploadSampleTotal = 0;
                for (int j = 0; j < uploadSamples.size(); j++) {
                    avgUploadSampleTotal += uploadSamples.get(j);
                }

                // The same rule as download: the larger of the running average and the delta mean,
                // in Mbit/s, replaced by the window mean when the window is valid.
                measuredSpeed = Math.max(uploadSampleSpeed, avgUploadSampleTotal / uploadSamples.size()) / 1000d;
                if (testOptions.isValidSlidingWindow()) {
                    avgUploadSampleTotal = 0;
                    for (Long speed : uploadSlidingWindow.keySet()) {
                        avgUploadSampleTotal += uploadSlidingWindow.get(speed);
                    }
                    measuredSpeed = avgUploadSampleTotal / uploadSlidingWindow.size() / 1000d;
                }

                // Same thread-growth rule as download. The count stops at up.length.
                if (measuredSpeed / testOptions.getSpeedLimitForAdditionalThreadsMbps() > threadCount) {
                    if (threadCount < up.length) {
                        threadCount++;
                    }
                    for (int j = 0; j < threadCount; j++) {
                        if (up[j].getState() == Thread.State.NEW) {
                            up[j].start();
                        }
                    }
                }
                uploadUsedThreadSamples.add(threadCount);

                progress = (int) (100L * sampleTook / measureMs);
                // The same 10% per sample smoothing as download, for display only.
                uploadSpeed = smoothSpeed(uploadSpeed, measuredSpeed);
                Double[] progressDetails = {(double) progress, uploadSpeed, curTransferred / 1024.0 / 1024.0};
                sendMessage(TESTSTAGE_UPLOAD_PROGRESS, progressDetails);
                if (sampleTook >= measureMs || finished) {
                    break;
                }
                upLastBytes = curTransferred;
                upLastTime = upCurrentTime;
            } catch (Exception e) {
                break;
            }
        }
        // Totals use totalBytes, which the warm-up reset leaves intact.
        long totalWritten = 0;
        for (int i = 0; i < threadCount; i++) {
            totalWritten += up[i].totalBytes;
            up[i].limitReached = true;
        }
        progress = 100;

        // Upload total in MiB from totalBytes of the counted threads.
        uploadTransferredMb = NetworkUtils.roundDouble(totalWritten / 1024.0 / 1024.0, 4);
        uploadSpeed = measuredSpeed;
        stage = TESTSTAGE_UPLOAD_END;
        sendMessage(stage, uploadSpeed);
        uploadThreadsUsed = threadCount;

        NetworkUtils.sleep(500);
        return true;
    }

    /**
     * Builds the JSON report from the result plus live device, location, cell and network data,
     * then sends it through sendLog. It runs on the background sender thread and can block for
     * about 10 s waiting for a location.
     */
    private void buildAndSendResult(Context context, SpeedTestResult result, SparseIntArray poorDominanceSparseArray,
                                    HashMap<Long, String> serviceStateMap, HashMap<Long, String> signalStrengthsMap) {
        JSONObject json = new JSONObject();
        try {
            // get location
            LocationTracker locationHelper = new LocationTracker(context);
            Location mainLocation;
            // A zero latitude, longitude or accuracy means no usable fix was stored, so a new
            // location is requested.
            if (result.getLocationLatitude() == 0 ||
                    result.getLocationLongitude() == 0 ||
                    result.getLocationAccuracy() == 0) {
                locationHelper.requestLocation(context);
                int locationNullCounter = 0;
                // Polls once per second, up to 10 times, so about 10 s at most; the updates are
                // stopped either way.
                do {
                    mainLocation = locationHelper.getLocation();
                    NetworkUtils.sleep(1000);
                    locationNullCounter++;
                } while (mainLocation == null && locationNullCounter < 10);
                locationHelper.stopLocationUpdates();

                // A fix found here is written back into the result, so the saved result gets it
                // too.
                if (mainLocation != null) {
                    result.setLocationLatitude((float) mainLocation.getLatitude());
                    result.setLocationLongitude((float) mainLocation.getLongitude());
                    result.setLocationAccuracy(mainLocation.getAccuracy());
                    result.setLocationAltitude(mainLocation.getAltitude());
                    result.setLocationSpeed(mainLocation.getSpeed());
                }
            } else {
                // With a stored fix, a Location is rebuilt from the result so the code below has
                // one source for country, city and coordinates.
                mainLocation = new Location("fused");
                mainLocation.setLatitude(result.getLocationLatitude());
                mainLocation.setLongitude(result.getLocationLongitude());
                mainLocation.setAccuracy(result.getLocationAccuracy());
                mainLocation.setAltitude(result.getLocationAltitude());
                mainLocation.setSpeed(result.getLocationSpeed());
            }

            // Release name, plus the security patch level on API 23 and later.
            String OS = Build.VERSION.RELEASE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                OS += "-" + Build.VERSION.SECURITY_PATCH;
            }

            String countryCode = null;
            String cityName = null;
            // Both lookups are given mainLocation, which is still null when no fix was found.
            countryCode = locationHelper.getCountryCode(mainLocation);
            cityName = locationHelper.getCityName(mainLocation);

            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String packageName = context.getPackageName();
            String networkOperatorName = CommandRunner.getNetworkOperatorName(context);
            String wifiRssiString = CommandRunner.getWifiRssi(context);
            String bssid = ConnectionInfo.getDeviceId(context);
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String simOperator = "";
            if (telephonyManager != null) {
                simOperator = telephonyManager.getSimOperator();
            }
            Integer wifiLinkSpeed = ConnectionInfo.getWifiLinkSpeed(context);
            Boolean isCharging = NetworkUtils.isCharging(context);

            List<CellInfo> cells = CellRecord.getAllCellInfo(context);
            CellRecord mainCell = CellRecord.fromRegisteredCellInfo(cells);
            List<CellRecord> neighborsList = CellRecord.fromCellInfoList(cells);
            String radioTechnologyName = NetworkUtils.getRadioTechnologyName(mainCell, context);
            // Starts as the radio technology name and becomes "WIFI" when Wi-Fi is connected.
            String activeConnection = radioTechnologyName;

            String osVersion = Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE;
            if (NetworkUtils.isWifiConnected(context)) {
                activeConnection = "WIFI";
            }
            // Left out when NetworkUtils cannot tell the charging state.
            if (isCharging != null) {
                json.put("Charging", isCharging ? 1 : 0);
            }

            if (mainLocation != null) {
                JSONObject locationObject = new JSONObject();
                locationObject.put("Latitude", NetworkUtils.roundDouble(mainLocation.getLatitude(), 5));
                locationObject.put("Longitude", NetworkUtils.roundDouble(mainLocation.getLongitude(), 5));
                locationObject.put("Accuracy", NetworkUtils.roundDouble(mainLocation.getAccuracy(), 2));
                locationObject.put("Provider", mainLocation.getProvider());
                locationObject.put("Altitude", NetworkUtils.roundDouble(mainLocation.getAltitude(), 5));
                locationObject.put("Speed", NetworkUtils.roundDouble(mainLocation.getSpeed(), 2));
                json.put("Location", locationObject);
            }
            if (countryCode != null && !countryCode.isEmpty())
                json.put("CountryCode", countryCode);
            if (cityName != null && !cityName.isEmpty())
                json.put("CityName", cityName);
            if (networkOperatorName != null && !networkOperatorName.isEmpty())
                json.put("NetworkOperator", networkOperatorName);
            if (simOperator != null && !simOperator.isEmpty())
                json.put("SimOperator", simOperator); //MCC + MNC
            if (radioTechnologyName != null && !radioTechnologyName.isEmpty())
                json.put("CellularType", radioTechnologyName); //3g, 4g etc
            if (wifiRssiString != null && !wifiRssiString.isEmpty())
                json.put("WifiRSSI", wifiRssiString);
            if (wifiLinkSpeed != null)
                json.put("WifiLinkSpeed", wifiLinkSpeed);
            if (mainCell != null)
                json.put("ServingCell", mainCell.toJsonCompact(true));
            // Neighbour cells that fail isValid are skipped; the array is still added, possibly
            // empty, whenever the list has entries.
            if (neighborsList != null && !neighborsList.isEmpty()) {
                JSONArray neighborsJsonArray = new JSONArray();
                for (CellRecord cell : neighborsList) {
                    if (cell.isValid()) {
                        neighborsJsonArray.put(cell.toJsonCompact(true));
                    }
                }
                json.put("NeighborCells", neighborsJsonArray);
            }
            if (bssid != null && !bssid.isEmpty())
                json.put("BSSID", bssid);

            if (!ConnectionInfo.cloudflareInfo.isEmpty())
                json.put("CF", ConnectionInfo.cloudflareInfo);

            if (isUnstableWifi) {
                json.put("isUnstableWifi", true);
            }
            if (isCrossTraffic) {
                json.put("isCrossTraffic", true);
            }

            // In a restricted country the report carries "NONE" instead of the stored unique ID;
            // the check uses the country code found above.
            String uniqueID = EuRegionChecker.isInRestrictedCountry(context, countryCode) ? "NONE" : SettingsStore.getInstance(context).getUniqueId();
            // Main figures as one pipe-separated key=value string, from the test time to its
            // length in ms.
            String testResult = "Time=" + result.getDate().getTime() + "|"
                    + "Domain=" + result.getServer().Domain + "|"
                    + "Server=" + result.getServer().printInfo() + "|"
                    + "ServerID=" + result.getServer().Id + "|"
                    + "Ping=" + result.getPing() + "|"
                    + "Jitter=" + result.getJitter() + "|"
                    + "DownloadSpeed=" + result.getDownloadSpeed() + "|"
                    + "UploadSpeed=" + result.getUploadSpeed() + "|"
                    + "TestLength=" + result.getLength();

            json.put("DownloadTransferredMb", result.getDownloadTransferredMb());
            json.put("UploadTransferredMb", result.getUploadTransferredMb());

            if (result.getServer().CustomDownloadURL != null) {
                json.put("CustomServerDownloadURL", result.getServer().CustomDownloadURL);
            }
            if (result.getServer().CustomUploadURL != null) {
                json.put("CustomServerUploadURL", result.getServer().CustomUploadURL);
            }

            if (result.getDownloadCrossTrafficSpeed() != null) {
                json.put("DownloadCrossTrafficSpeed", result.getDownloadCrossTrafficSpeed());
            }
            if (result.getUploadCrossTrafficSpeed() != null) {
                json.put("UploadCrossTrafficSpeed", result.getUploadCrossTrafficSpeed());
            }
            if (result.getDownloadCrossTrafficTransferredMb() != null) {
                json.put("DownloadCrossTrafficMb", result.getDownloadCrossTrafficTransferredMb());
            }
            if (result.getUploadCrossTrafficTransferredMb() != null) {
                json.put("UploadCrossTrafficMb", result.getUploadCrossTrafficTransferredMb());
            }
            if (result.getCrossTrafficStatsErrors() != null && !result.getCrossTrafficStatsErrors().isEmpty()) {
                json.put("CrossTrafficStatsErrors", result.getCrossTrafficStatsErrors());
            }

            json.put("DownloadThreadsUsed", result.getDownloadThreadsUsed());
            json.put("UploadThreadsUsed", result.getUploadThreadsUsed());
            if (poorDominanceSparseArray.size() > 0) {
                json.put("PoorDominance", NetworkUtils.sparseArrayToJson(poorDominanceSparseArray));
            }
            // Copies of the maps are serialized; a failure here only drops that one field.
            try {
                if (!serviceStateMap.isEmpty()) {
                    json.put("ServiceStateMap", NetworkUtils.mapToJson(new HashMap<>(serviceStateMap)));
                }
            } catch (Exception ignore) {
            }
            try {
                if (!signalStrengthsMap.isEmpty()) {
                    json.put("SignalStrengthsMap", NetworkUtils.mapToJson(new HashMap<>(signalStrengthsMap)));
                }
            } catch (Exception ignore) {
            }
            try {
                Integer indoorProbability = IndoorDetector.getInstance().getIndoorProbability();
                if (indoorProbability != null) {
                    json.put("IndoorProbability", indoorProbability);
                }
            } catch (Exception ignore) {
            }

            // Cell bandwidths are joined as text, and the field is left out when the array is
            // empty.
            try {
                if (serviceState != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    String cellBandwidthsText = "";
                    for (int cellBandwidth : serviceState.getCellBandwidths()) {
                        cellBandwidthsText += cellBandwidth + "|";
                    }
                    if (!cellBandwidthsText.isEmpty()) {
                        json.put("CellBandwidths", cellBandwidthsText);
                    }
                }
            } catch (Exception ignore) {
            }
            // Each sample list becomes text with a trailing separator. For example, [12, 15] gives
            // "12|15|"; an empty list gives "" and its field is left out.
            String preTestSamplesText = "";
            for (Float sample : result.getPreTestPingSamples()) {
                preTestSamplesText += sample + "|";
            }
            String downloadSamplesText = "";
            for (Long sample : result.getDownloadSamples()) {
                downloadSamplesText += sample + "|";
            }
            String uploadSamplesText = "";
            for (Long sample : result.getUploadSamples()) {
                uploadSamplesText += sample + "|";
            }
            String linkSpeedSamplesText = "";
            for (Double sample : result.getLinkSpeedSamples()) {
                linkSpeedSamplesText += sample + "|";
            }
            String pingToRouterSamplesText = "";
            for (Double sample : result.getPingToRouterSamples()) {
                pingToRouterSamplesText += sample + "|";
            }
            String downloadUsedThreadText = "";
            for (Integer sample : result.getDownloadUsedThreadSamples()) {
                downloadUsedThreadText += sample + "|";
            }
            String uploadUsedThreadText = "";
            for (Integer sample : result.getUploadUsedThreadSamples()) {
                uploadUsedThreadText += sample + "|";
            }
            String rssiSamplesText = "";
            String rssiLevelSamplesText = "";
            for (Integer sample : result.getRSSISamples()) {
                rssiSamplesText += sample + "|";
                // The same 0 to 10 level mapping used for the stability check.
                rssiLevelSamplesText += WifiManager.calculateSignalLevel(sample, 11) + "|";
            }
            if (!downloadUsedThreadText.isEmpty())
                json.put("DownloadUsedThreadSamples", downloadUsedThreadText);
            if (!uploadUsedThreadText.isEmpty())
                json.put("UploadUsedThreadSamples", uploadUsedThreadText);
            if (!preTestSamplesText.isEmpty())
                json.put("PreTestPingSamples", preTestSamplesText);
            if (!downloadSamplesText.isEmpty())
                json.put("DownloadSamples2", downloadSamplesText); //samples Kbit/s
            if (!uploadSamplesText.isEmpty())
                json.put("UploadSamples2", uploadSamplesText); //samples Kbit/s
            if (!linkSpeedSamplesText.isEmpty())
                json.put("WifiLinkSpeedSamples", linkSpeedSamplesText);
            if (!pingToRouterSamplesText.isEmpty())
                json.put("PingToRouterSamples", pingToRouterSamplesText);
            if (!rssiSamplesText.isEmpty())
                json.put("WifiRSSISamples", rssiSamplesText); //samples dBm
            if (!rssiLevelSamplesText.isEmpty())
                json.put("WifiRSSISamplesLevels", rssiLevelSamplesText);

            // Options are included only when their JSON form has at least one key.
            if (result.getTestOptions() != null && result.getTestOptions().getJsonObject().length() > 0) {
                json.put("TestOptions", result.getTestOptions().getJsonObject());
            }
            json.put("Roaming", NetworkUtils.isRoaming(context));
            json.put("Timestamp", System.currentTimeMillis());
            json.put("Brand", Build.BRAND);
            json.put("Device", Build.DEVICE);
            json.put("Hardware", Build.HARDWARE);
            json.put("BuildId", Build.ID);
            json.put("ActiveConnection", activeConnection);
            json.put("DeviceInfo", deviceInfo);
            json.put("PackageName", packageName);
            json.put("TestResult", testResult);
            json.put("UniqueID", uniqueID);
            json.put("Version", "4.2.115-t-3|" + CommandRunner.getAppVersionName(context)); //Probe version
            json.put("OSVersion", osVersion);
            if (OS != null && !OS.isEmpty())
                json.put("OS", OS);
        } catch (Exception e) {
            // On an exception the report keeps every field added so far, gains ERROR with the
            // message, and is still sent.
            try {
                json.put("ERROR", e.getMessage());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        // Sent from this thread; sendLog may retry and sleep before returning.
        sendLog(context, json, 0);
    }

    /**
     * POSTs the report to "/logs" on the configured or default server. On failure it waits and
     * calls itself with retryCount + 1, and after the last failed retry stores the report in the
     * database.
     */
    private void sendLog(final Context context, JSONObject json, final int retryCount) {
        int responseCode = -1;
        HttpURLConnection connection = null;
        try {
            // A non-null value from getSendingResultsUrl is used as the base URL. Otherwise the default
            // endpoint is used.
            String server = ProbeHelper.getSendingResultsUrl(context);
            if (server == null) {
                server = OFFICIAL_SERVER;
            }
            // Overwritten on each attempt, so the server sees which try delivered the report.
            json.put("Retry", String.valueOf(retryCount));
            json = NetworkUtils.escapeJsonStrings(json);
            URL url = new URL(HttpHelper.route(server + "/logs"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Chunked streaming with the default chunk size, so the body is not buffered to
            // compute a length.
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            String jsonString = json.toString();
            // unescape double-escaped unicode sequences
            jsonString = jsonString.replace("\\\\u", "\\u");
            // Runs on each attempt that reaches this point, so the stored last result is the
            // latest text attempted.
            saveLastResult(jsonString);
            wr.writeBytes(jsonString);
            wr.flush();
            wr.close();
            // Any exception leaves responseCode at -1, which counts as a failure below.
            responseCode = connection.getResponseCode();
            connection.getResponseMessage();
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // On 200 a ST_SENT state broadcast is sent, and the event and sent counter are logged.
        if (responseCode == HttpURLConnection.HTTP_OK) {

            Bundle b = new Bundle();
            b.putString("state", "ST_SENT");
            DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_S_SENT_RESULT);
            DebugLogManager.getInstance().updateCounter(context, DebugCounters.CounterType.SENT_LOG_S);

            NetworkUtils.sendStateBroadcast(context, b);
        }

        // The wait grows as 2^retryCount: 1, 2, then 4. When offline, the loop waits up to 10
        // times that many seconds, polling connectivity each second; when online, it waits 1 s.
        if (responseCode != HttpURLConnection.HTTP_OK && retryCount < MAX_RETRY_MPS_COUNT) {
            int waitTime = (int) Math.pow(2, retryCount);

            if (!NetworkUtils.isAlwaysEnabled(context)) {
                int timeout = waitTime * 10;
                for (int i = 0; i < timeout; i++) {
                    if (!NetworkUtils.isAlwaysEnabled(context)) {
                        NetworkUtils.sleep(1000);
                    } else {
                        break;
                    }
                }
            } else {
                NetworkUtils.sleep(1000);
            }
            // The same json object, with the escaping already applied, is passed to the next
            // attempt.
            sendLog(context, json, retryCount + 1);
        } else if (responseCode != HttpURLConnection.HTTP_OK && retryCount == MAX_RETRY_MPS_COUNT) {
            try {
                json.put("Backup", System.currentTimeMillis());
                CounterRecord counterRecord = new CounterRecord();
                counterRecord.timestamp = System.currentTimeMillis();
                counterRecord.name = "logS";
                counterRecord.data = json.toString();
                AppDatabase.getInstance(context).counterDao().insert(new CounterRecord[]{counterRecord});
                DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_S_BACKUP_RESULT);
                DebugLogManager.getInstance().updateCounter(context, DebugCounters.CounterType.DB_LOG_S);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts a stored report string as it is, in one attempt with no retry and no Retry field.
     * Returns true only on HTTP 200, and false on any other code or exception.
     */
    public static boolean sendLogFromDb(Context context, String log) {
        HttpURLConnection connection = null;
        try {
            String server = ProbeHelper.getSendingResultsUrl(context);
            if (server == null) {
                server = OFFICIAL_SERVER;
            }
            URL url = new URL(HttpHelper.route(server + "/logs"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setChunkedStreamingMode(0);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            String jsonString = log;
            // unescape double-escaped unicode sequences
            jsonString = jsonString.replace("\\\\u", "\\u");
            wr.writeBytes(jsonString);
            wr.flush();
            wr.close();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                DebugLogManager.getInstance().logEvent(context, DebugLogManager.DebugEvent.LOG_S_SENT_RESULT_FROM_DB);
                DebugLogManager.getInstance().updateCounter(context, DebugCounters.CounterType.SENT_LOG_S);
                return true;
            }
        } catch (Exception e) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return false;
    }

    /**
     * Writes the report text as a "logLastInternetTestResult" record on a new thread, so the
     * database work does not delay the POST.
     */
    private void saveLastResult(String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CounterRecord counterRecord = new CounterRecord();
                counterRecord.timestamp = System.currentTimeMillis();
                counterRecord.name = "logLastInternetTestResult";
                counterRecord.data = json;
                AppDatabase db = AppDatabase.getInstance(context);
                // The earlier last result is replaced; the other records stay.
                CounterRecord previous = db.counterDao().getLastRecord();
                if (previous != null)
                    db.counterDao().delete(previous);
                db.counterDao().insert(new CounterRecord[]{counterRecord});
            }
        }).start();
    }

    /**
     * Messages posted before start created the handler are dropped.
     */
    private void sendMessage(int stage, Object data) {
        // A new Message is used for each call, carrying the stage as what and the payload as obj.
        Message m = new Message();
        m.what = stage;
        m.obj = data;
        if (handler != null) {
            handler.sendMessage(m);
        }
    }

    /**
     * Runs on the main thread and turns a stage code and payload into a listener call. Every
     * Throwable is swallowed, so a failing callback cannot break message handling.
     */
    private void notifyListener(int stage, Object data) {
        try {
            // Runs before the listener null check, so the user info is delivered even when no
            // listener is set.
            if (stage == TESTSTAGE_COMPLETED && afterTestUserInfo != null) {
                Server tested = ((SpeedTestResult) data).getServer();
                afterTestUserInfo.getUserInfoCallback(tested.UserIP, tested.UserISP);
            }
            if (listener == null) return;
            String log = String.valueOf(data);
            switch (stage) {
                case TESTSTAGE_FIND_SERVER:
                    listener.onFindingBestServerStarted();
                    break;
                case TESTSTAGE_FETCH_SERVER:
                    listener.onFetchServerFailed();
                    break;
                case TESTSTAGE_START:
                    listener.onTestStarted();
                    break;
                case TESTSTAGE_PING:
                    listener.onPingStarted();
                    break;
                case TESTSTAGE_PING_END:
                    // The payload is the int ping, so "18" parses to 18.0 and becomes 18; a ping
                    // of -1 is passed on as -1.
                    Integer pingResult = (int) Double.parseDouble(log);
                    listener.onPingFinished(pingResult);
                    break;
                case TESTSTAGE_DOWNLOAD:
                    listener.onDownloadTestStarted();
                    break;
                case TESTSTAGE_DOWNLOAD_END:
                    double downloadSpeed = Double.parseDouble(log);
                    listener.onDownloadTestFinished(downloadSpeed);
                    break;
                case TESTSTAGE_UPLOAD:
                    listener.onUploadTestStarted();
                    break;
                case TESTSTAGE_UPLOAD_END:
                    double uploadSpeed = Double.parseDouble(log);
                    listener.onUploadTestFinished(uploadSpeed);
                    break;
                case TESTSTAGE_COMPLETED:
                    SpeedTestResult res = (SpeedTestResult) data;
                    listener.onTestFinished(res);
                    break;
                case TESTSTAGE_TEST_FAILED:
                    listener.onTestFatalError(log);
                    break;
                case TESTSTAGE_TESTS_INTERRUPTED:
                    listener.onTestInterrupted(log);
                    break;
                case TESTSTAGE_DOWNLOAD_PROGRESS:
                    Double[] downloadDetails = (Double[]) data;
                    int downProgress = downloadDetails[0].intValue();
                    double intermediateDownSpeed = NetworkUtils.roundDouble(downloadDetails[1], 2);
                    double curDownData = (downloadDetails[2]);
                    // The progress percent is capped at 100, because the last sample can pass the
                    // window.
                    listener.onDownloadTestProgress(downProgress > 100 ? 100 : downProgress, intermediateDownSpeed, curDownData);
                    break;
                case TESTSTAGE_UPLOAD_PROGRESS:
                    Double[] uploadDetails = (Double[]) data;
                    int upProgress = uploadDetails[0].intValue();
                    double intermediateUpSpeed = NetworkUtils.roundDouble(uploadDetails[1], 2);
                    double curUpData = (uploadDetails[2]);
                    listener.onUploadTestProgress(upProgress > 100 ? 100 : upProgress, intermediateUpSpeed, curUpData);
                    break;
                case TESTSTAGE_WARNING:
                    listener.onTestWarning(log);
                    break;
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Clamps the new speed to within 10% of the last shown value. With 50 shown, 70 becomes 55 and
     * 40 becomes 45; with nothing shown yet (0), the raw value passes through.
     */
    private double smoothSpeed(double oldSpeed, double speed) {
        //smoothing
        if (oldSpeed > 0) {
            double maxValue = 1.1 * oldSpeed;
            if (speed > maxValue) {
                return maxValue;
            }
            double minValue = oldSpeed * 0.9;
            if (speed < minValue) {
                return minValue;
            }
        }
        return speed;
    }
}
