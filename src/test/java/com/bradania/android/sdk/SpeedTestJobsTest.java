/*
 * Robolectric tests that drive BradaniaSDK.SpeedTest end to end against the shared loopback
 * fixture. Most tests install a Recorder proxy as the listener and start a test with the shortened
 * options from quick(). They then wait for recorded callbacks and check the SpeedTestResult or the
 * report posted to /logs. setUp keeps the fixture's base URL so expected server URLs can be built
 * from it. Some tests first shape the phone through shadows (cell list, network type, Wi-Fi RSSI),
 * and one runs its own paced HTTP server to check the speed arithmetic against a known byte rate.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.Server;
import com.bradania.android.sdk.Public.SpeedTestListener;
import com.bradania.android.sdk.Public.SpeedTestOptions;
import com.bradania.android.sdk.Public.SpeedTestResult;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The active speed test and best-server search through BradaniaSDK against the loopback
 * replacement.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedTestJobsTest {

    private Context context;
    private String base;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        base = SpeedLoopback.start();
    }

    @After
    public void tearDown() {
        SpeedLoopback.stop();
    }

    /**
     * Short phases of 1.5 s each, with the first 300 ms of samples skipped, two threads each way
     * and no extra threads, keep a full test within a few seconds.
     */
    private static SpeedTestOptions quick() {
        SpeedTestOptions options = new SpeedTestOptions();
        options.setDownloadTimeMs(1500);
        options.setUploadTimeMs(1500);
        options.setSkipFirstSamplesTimeMs(300);
        options.setDownloadThreadsCount(2);
        options.setUploadThreadsCount(2);
        options.setAdditionalThreadsCount(0);
        return options;
    }

    @Test
    public void speedTestOnTheListedServerMeasuresAndPostsItsReport() throws Exception {
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(listener.as(SpeedTestListener.class));
        SpeedTestOptions options = quick();
        options.setAdditionalThreadsCount(1); // loopback is far above 1 Mbit/s a thread: the extra thread starts
        options.setSpeedLimitForAdditionalThreadsMbps(1);
        BradaniaSDK.SpeedTest.startTest(context, options);

        assertTrue(listener.calls.toString(), listener.await("onTestFinished", 60000));
        SpeedTestResult result = (SpeedTestResult) listener.arg("onTestFinished");
        // Three threads in each direction is the two from quick() plus the one extra thread the
        // speed limit allows.
        assertEquals(3, result.getDownloadThreadsUsed());
        assertEquals(3, result.getUploadThreadsUsed());
        // The server comes from the list the fixture serves at /servers, so its URLs are built on
        // the same base.
        assertEquals(base + "/download", result.getServer().CustomDownloadURL);
        assertTrue(result.getDownloadSpeed() > 0 && result.getUploadSpeed() > 0);
        assertTrue(result.getDownloadTransferredMb() > 0 && result.getUploadTransferredMb() > 0);
        assertFalse(result.getPreTestPingSamples().isEmpty());
        assertTrue(result.getPing() >= 0);
        // indexOf gives the first recorded call, so these check that ping ends before download
        // begins and download ends before upload begins.
        assertTrue(listener.calls.indexOf("onPingFinished") < listener.calls.indexOf("onDownloadTestStarted"));
        assertTrue(listener.calls.indexOf("onDownloadTestFinished") < listener.calls.indexOf("onUploadTestStarted"));

        // The posted log holds the measured speeds in this pipe-separated form, which ties the
        // post to this exact result.
        String speeds = "DownloadSpeed=" + result.getDownloadSpeed() + "|UploadSpeed=" + result.getUploadSpeed();
        assertTrue(SpeedLoopback.await(() -> SpeedLoopback.posted("/logs").stream().anyMatch(log -> log.contains(speeds)), 30000));
    }

    /** Runs a quick test through BradaniaSDK and returns the report it posts to /logs. */
    private JSONObject reportOfAQuickTest() throws Exception {
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(listener.as(SpeedTestListener.class));
        BradaniaSDK.SpeedTest.startTest(context, quick());

        assertTrue(listener.calls.toString(), listener.await("onTestFinished", 60000));
        SpeedTestResult result = (SpeedTestResult) listener.arg("onTestFinished");
        String speeds = "DownloadSpeed=" + result.getDownloadSpeed() + "|UploadSpeed=" + result.getUploadSpeed();
        assertTrue(SpeedLoopback.await(() -> SpeedLoopback.posted("/logs").stream().anyMatch(log -> log.contains(speeds)), 30000));
        // Takes the first posted log with these speeds and parses it as JSON; earlier tests' logs
        // on the same server do not match the speeds.
        return new JSONObject(SpeedLoopback.posted("/logs").stream().filter(log -> log.contains(speeds)).findFirst().get());
    }

    /**
     * The report lists the neighbour cells that carry an id: an LTE neighbour with its PCI, but not
     * an NR neighbour that reports its NCI as unavailable.
     */
    @Test
    public void reportListsOnlyNeighbourCellsWithAnId() throws Exception {
        // Three cells are set up: a registered LTE cell with a full identity, an unregistered LTE
        // neighbour with only PCI 102, and an NR neighbour whose NCI is UNAVAILABLE_LONG.
        shadowOf(context.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(
                CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("242").setMnc("01").setCi(1234567).setPci(101).setTac(4321).setEarfcn(1300).build()).build(),
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setPci(102).setEarfcn(1300).build()).build(),
                CellInfoNrBuilder.newBuilder().setCellIdentity(CellIdentityNrBuilder.newBuilder()
                        .setNci(CellInfo.UNAVAILABLE_LONG).setPci(500).setNrarfcn(632628).build())
                        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).build()).build()));
        JSONObject report = reportOfAQuickTest();
        // The registered LTE cell becomes the serving cell, reporting its CI 1234567 as cellId.
        assertEquals(1234567, report.getJSONObject("ServingCell").getInt("cellId"));
        JSONArray neighbours = report.getJSONArray("NeighborCells");
        assertEquals(neighbours.toString(), 1, neighbours.length());
        assertEquals(102, neighbours.getJSONObject(0).getInt("LtePci"));
    }

    /**
     * On LTE with no cell record, the report names the generation of the telephony network type,
     * and the threads that listened to the phone for the test (its state monitor, the service
     * state, NR state and data connection queries) have all ended once the report is posted.
     */
    @Test
    public void mobileTestReportsItsGenerationAndEndsItsPhoneListeners() throws Exception {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        // An LTE network type with an empty ServiceState and a mobile active network gives the SDK
        // no cell record, so CellularType must come from the network type.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setServiceState(new ServiceState());
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // Snapshot taken before the test, so only threads started by this test are examined
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals("4G", reportOfAQuickTest().optString("CellularType"));

        List<String> loopers = new ArrayList<>();
        // Polls because the listener threads may end shortly after the report is posted; loopers
        // is refilled on each poll, so a failure message shows the ones still alive at the last
        // check.
        boolean ended = SpeedLoopback.await(() -> sdkLoopers(before, loopers).isEmpty(), 15000);
        assertTrue(loopers.toString(), ended);
    }

    /** Threads started since before that run a Looper for the SDK, each as its SDK frames. */
    private static List<String> sdkLoopers(Set<Thread> before, List<String> found) {
        // Cleared first because the same list is reused on every poll.
        found.clear();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            List<StackTraceElement> stack = Arrays.asList(thread.getValue());
            // A thread counts only if it is new, has a Looper loop frame (the "loop" substring
            // also matches other loop methods), and has a frame from com.bradania.
            if (!before.contains(thread.getKey())
                    && stack.stream().anyMatch(f -> f.getClassName().equals("android.os.Looper") && f.getMethodName().contains("loop"))
                    && stack.stream().anyMatch(f -> f.getClassName().startsWith("com.bradania.")))
                found.add(stack.stream().filter(f -> f.getClassName().startsWith("com.bradania.")).map(String::valueOf)
                        .collect(Collectors.joining(" < ")));
        }
        return found;
    }

    /** On Wi-Fi the RSSI samples follow the signal as it changes during the test. */
    @Test
    public void wifiTestSamplesTheCurrentRssi() throws Exception {
        // wifi() sets no RSSI, so -71 can appear in the samples only if they are taken after the
        // change below.
        SpeedLoopback.wifi(context);
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(listener.as(SpeedTestListener.class));
        BradaniaSDK.SpeedTest.startTest(context, quick());
        assertTrue(listener.calls.toString(), listener.await("onDownloadTestStarted", 60000));
        // The weaker signal is installed only after download has started, so the RSSI must be
        // sampled during the measurement and not just at the start.
        WifiInfo weaker = ShadowWifiInfo.newInstance();
        shadowOf(weaker).setRssi(-71);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(weaker);

        assertTrue(listener.calls.toString(), listener.await("onTestFinished", 60000));
        SpeedTestResult result = (SpeedTestResult) listener.arg("onTestFinished");
        assertTrue(String.valueOf(result.getRSSISamples()), result.getRSSISamples().contains(-71));
    }

    @Test
    public void interruptedTestReportsOnTestInterrupted() throws Exception {
        SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
        BradaniaSDK.SpeedTest.setOnSpeedTestListener(listener.as(SpeedTestListener.class));
        BradaniaSDK.SpeedTest.startTest(context, quick());
        // Interrupting once ping has begun should stop the run before any download phase.
        assertTrue(listener.await("onPingStarted", 30000));
        BradaniaSDK.SpeedTest.interruptTest();

        assertTrue(listener.await("onTestInterrupted", 30000));
        assertFalse(listener.calls.contains("onDownloadTestStarted"));
        assertFalse(listener.calls.contains("onTestFinished"));
    }

    @Test
    public void bestServerIsTheOneTheListNames() throws Exception {
        // A one-element array lets the callback lambda hand the server back to the test thread.
        Server[] best = new Server[1];
        BradaniaSDK.SpeedTest.getBestServer(context, server -> best[0] = server);

        assertTrue(SpeedLoopback.await(() -> best[0] != null, 30000));
        assertEquals(base + "/upload", best[0].CustomUploadURL);
        assertEquals("127.0.0.1", best[0].Domain);
        assertEquals("127.0.0.1", best[0].UserIP);
    }

    /**
     * Against a server that sends and reads at a fixed rate, both speeds come out at that rate:
     * bytes times 8 over the sampled time, in Mbit/s.
     */
    @Test
    public void speedsAreTheByteRateOverTheSampledWindow() throws Exception {
        // 16,000,000 bytes per second times 8 bits is 128,000,000 bit/s, which is the 128 Mbit/s
        // expected below.
        final long bytesPerSecond = 16_000_000; // 128 Mbit/s
        HttpServer paced = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Each handler sleeps to pace its transfer, and a GET handler keeps running until the
        // client closes, so every exchange gets its own pool thread instead of the server's single
        // dispatcher thread.
        paced.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        paced.createContext("/paced", exchange -> pace(exchange, bytesPerSecond));
        paced.start();
        try {
            SpeedTestOptions options = quick();
            options.setDownloadThreadsCount(1);
            options.setUploadThreadsCount(1);
            options.setDownloadTimeMs(2500);
            options.setUploadTimeMs(2500);
            // Single threads and 2.5 s phases with 700 ms skipped leave about 1.8 s of steady-rate
            // samples in each direction.
            options.setSkipFirstSamplesTimeMs(700);
            SpeedLoopback.Recorder listener = new SpeedLoopback.Recorder();
            BradaniaSDK.SpeedTest.setOnSpeedTestListener(listener.as(SpeedTestListener.class));
            // The test is aimed at the paced server directly, bypassing the fixture's server list.
            BradaniaSDK.SpeedTest.startTest(context, "127.0.0.1:" + paced.getAddress().getPort(), "paced", options);

            assertTrue(listener.calls.toString(), listener.await("onTestFinished", 60000));
            SpeedTestResult result = (SpeedTestResult) listener.arg("onTestFinished");
            // A tolerance of 16 Mbit/s accepts 112 to 144, that is 12.5% either way of the paced
            // rate.
            assertEquals(128.0, result.getDownloadSpeed(), 16);
            assertEquals(128.0, result.getUploadSpeed(), 16);
        } finally {
            // Stopped in finally so the port and its threads are released even when an assertion
            // fails.
            paced.stop(0);
        }
    }

    /** GET: sends at the rate until the client closes; POST: reads at the rate. */
    private static void pace(HttpExchange exchange, long bytesPerSecond) {
        byte[] block = new byte[8192];
        long start = System.nanoTime();
        long moved = 0;
        try {
            boolean download = exchange.getRequestMethod().equals("GET");
            if (download)
                exchange.sendResponseHeaders(200, 0);
            InputStream in = exchange.getRequestBody();
            OutputStream out = exchange.getResponseBody();
            while (true) {
                // On download every pass writes a full block of 8192 bytes; on upload n is what
                // the read returned.
                int n = block.length;
                if (download)
                    out.write(block);
                else if ((n = in.read(block)) == -1)
                    break;
                moved += n;
                // The due time is the moment the bytes moved so far should be done. At 16,000,000
                // B/s each 8192-byte block adds 8192 × 10^9 / 16,000,000 = 512,000 ns, so the
                // first block is due 512 µs after start.
                long due = start + moved * 1_000_000_000L / bytesPerSecond;
                long wait = due - System.nanoTime();
                if (wait > 0)
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
            // Reached only by upload, after the body ends; -1 sends the status with no response
            // body.
            exchange.sendResponseHeaders(200, -1);
        } catch (Exception closedByClient) {
        } finally {
            exchange.close();
        }
    }
}
