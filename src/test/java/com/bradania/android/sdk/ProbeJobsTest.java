/*
 * Runs probe commands through CommandRunner.runCommand and reads router byte counters through
 * UpnpInternetStats, all against loopback servers on 127.0.0.1. Every test starts SpeedLoopback
 * and applies SpeedLoopback.wifi to the context in setUp, then stops it and resets WorkManager in
 * tearDown. The TCP test builds its own WorkManager because its result only shows up later as a
 * post to /logs. In the page-load test, runCommand runs on a second thread while the test thread
 * plays the WebView's part through the TrackedWebView shadow. The two UPnP tests use either the
 * loopback replacement or a hand-built description server and SSDP responder that share one port.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Helpers.UpnpInternetStats;
import com.bradania.android.sdk.speedtest.CommandRunner;
import com.bradania.android.sdk.speedtest.ProbeRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import loopback.SpeedEndpoints;
import loopback.TcpEcho;

/**
 * The probe commands (TCP probe, page load) as the config's jobs hand them to
 * CommandRunner.runCommand, and the router statistics over UPnP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ProbeJobsTest.TrackedWebView.class)
public class ProbeJobsTest {

    /** Keeps the WebView that loaded a page last. */
    @Implements(WebView.class)
    public static class TrackedWebView extends ShadowWebView {
        /**
         * Static and volatile because it is written by whichever thread calls loadUrl and read by
         * the test thread's polling. The page-load test sets it to null first, so a view from an
         * earlier test is not taken as this one's.
         */
        static volatile WebView last;
        /**
         * Robolectric injects the WebView this shadow belongs to, so loadUrl can publish the real
         * view rather than the shadow.
         */
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            last = real;
            // Delegating keeps ShadowWebView's record of the loaded URL, which the page-load test
            // reads through getLastLoadedUrl.
            super.loadUrl(url);
        }
    }

    private Context context;
    private String base;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Base URL of the loopback; the page and download URLs are built on it.
        base = SpeedLoopback.start();
        SpeedLoopback.wifi(context);
    }

    @After
    public void tearDown() throws Exception {
        SpeedLoopback.stop();
        CareJobsTest.resetWorkManager(); // the next test has a new application
    }

    /**
     * The payload is the prefix "PROBE|id=7<CMD>" followed by the command, and the page-load test
     * expects the result to begin with that same text. Type, timeout and the roaming flag are the
     * same for every test.
     */
    private static ProbeRequest request(String command) {
        ProbeRequest request = new ProbeRequest();
        request.payload = "PROBE|id=7<CMD>" + command;
        request.type = "logc";
        request.timeout = 20;
        request.runInRoaming = true;
        return request;
    }

    @Test
    public void tcpProbeCommandRunsTheEchoTestAndPostsItsResult() throws Exception {
        CareJobsTest.resetWorkManager(); // one per process: another test class may have left its own
        // A two-thread executor lets the job run off the test thread. The reset just before is
        // needed because WorkManager.initialize accepts only one instance per process.
        WorkManager.initialize(context, new Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build());
        // With sleep=100 the assertions expect the posted Interval to be 100 and at least 5 round
        // trips over the one-unit testDuration; routerPing=false is passed as part of the command.
        CommandRunner.runCommand(context, request("TCP|host=127.0.0.1|port=" + TcpEcho.port + "|testDuration=1|sleep=100|routerPing=false|"));

        // Polls for up to 40 s. Other logs may be posted to /logs as well, so both this line and
        // the next pick the post whose JSON has TestId TCP.
        assertTrue(SpeedLoopback.await(() -> SpeedLoopback.posted("/logs").stream().anyMatch(log -> log.contains("\"TestId\":\"TCP\"")), 40000));
        String posted = SpeedLoopback.posted("/logs").stream().filter(log -> log.contains("\"TestId\":\"TCP\"")).findFirst().get();
        JSONObject log = new JSONObject(posted);
        assertEquals("127.0.0.1", log.getString("Host"));
        assertEquals(100, log.getInt("Interval"));
        assertTrue(log.getInt("RoundTrips") >= 5);
        assertEquals(0, log.getInt("LossCount"));
        // A sample is pipe-separated and its second field must be a plain or exponent decimal: for
        // example "a|0.42" splits to ["a", "0.42"], and "a|4.2E-4" also matches.
        assertTrue(log.getJSONArray("Samples").getString(0).split("\\|")[1].matches("[0-9.]+(E-?[0-9]+)?"));
    }

    @Test
    public void pageLoadCommandLoadsTheJobsUrlAndReportsTheTimings() throws Exception {
        String url = base + "/page";
        TrackedWebView.last = null;
        String[] result = new String[1];
        // runCommand returns only after the page hands back its result, so it runs on its own
        // thread while this thread drives the WebView callbacks. The one-element array lets the
        // lambda store the returned string.
        Thread runner = new Thread(() -> result[0] = CommandRunner.runCommand(context, request("PAGELOAD|url=" + url + "|")));
        runner.start();

        // Waits up to 10 s for the command to create its WebView and call loadUrl.
        assertTrue(SpeedLoopback.await(() -> TrackedWebView.last != null, 10000));
        WebView view = TrackedWebView.last;
        ShadowWebView page = shadowOf(view);
        assertEquals(url, page.getLastLoadedUrl());
        // Robolectric loads no real page, so the test fires the client's started and finished
        // callbacks itself. After the finish, the command's last load is a javascript: URL.
        page.getWebViewClient().onPageStarted(view, url, null);
        page.getWebViewClient().onPageFinished(view, url);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        // Fetches the object the command registered under SPEEDCHECKEROBJECT and calls its
        // SetResult by reflection, as a page script would. setAccessible allows the call even when
        // the bridge's class is not public.
        Object bridge = page.getJavascriptInterface("SPEEDCHECKEROBJECT");
        Method setResult = bridge.getClass().getMethod("SetResult", String.class);
        setResult.setAccessible(true);
        setResult.invoke(bridge, "|TTFB=12|loadEventEnd=40");

        // The runner thread ending shows that SetResult released runCommand. The result then
        // echoes the payload and URL, followed by the timings and a fullyLoaded field.
        assertTrue(SpeedLoopback.await(() -> !runner.isAlive(), 10000));
        assertTrue(result[0], result[0].startsWith("PROBE|id=7<CMD>PAGELOAD|url=" + url));
        assertTrue(result[0], result[0].contains("|TTFB=12|loadEventEnd=40|fullyLoaded="));
    }

    @Test
    public void routerStatsAreTheReplacementsByteCounters() throws Exception {
        // A concurrent map because the callback fires on the stats thread while the test thread
        // reads it.
        Map<Integer, Object> results = new ConcurrentHashMap<>();
        UpnpInternetStats stats = new UpnpInternetStats(context, (code, value) -> results.put(code, value));
        stats.start();
        // UpnpInternetStats is a thread: joining for up to 10 s gives discovery time to finish,
        // and if it fails, whatever was reported under code 300 becomes the assertion message.
        stats.join(10000);
        assertTrue(String.valueOf(results.get(300)), stats.isValid());

        // Reads 1 << 20 = 1,048,576 bytes through the loopback so its byte counters grow. The
        // short sleep lets them settle before collectData reads them.
        try (InputStream download = new URL(base + "/download").openStream()) {
            download.readNBytes(1 << 20);
        }
        Thread.sleep(200);
        stats.collectData();
        // Code 100 must equal the loopback's bytesSent and code 200 its bytesReceived, read after
        // the download.
        assertEquals(String.valueOf(SpeedEndpoints.bytesSent.get()), results.get(100));
        assertEquals(String.valueOf(SpeedEndpoints.bytesReceived.get()), results.get(200));
        assertTrue(SpeedEndpoints.bytesSent.get() >= 1 << 20);
    }

    @Test
    public void routerStatsFromADescriptionInASubdirectory() throws Exception {
        // a router that keeps its description under /upnp/ and names an absolute control path; its search answer
        // ends with the LOCATION line, without a line break
        HttpServer router = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = router.getAddress().getPort();
        // The description names the WANCommonInterfaceConfig service with a controlURL starting
        // with "/", so it resolves against the host rather than the /upnp/ directory.
        router.createContext("/upnp/IGD.xml", exchange -> reply(exchange, "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Subdirectory router</friendlyName>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1</serviceType>"
                + "<controlURL>/upnp/control/WANCommonIFC1</controlURL></service></serviceList></device></root>"));
        router.createContext("/upnp/control/WANCommonIFC1", exchange -> {
            // The SOAP request body is read in full and ignored; the reply carries fixed counters.
            exchange.getRequestBody().readAllBytes();
            reply(exchange, "<s:Envelope><s:Body><NewTotalBytesSent>1234</NewTotalBytesSent>"
                    + "<NewTotalBytesReceived>5678</NewTotalBytesReceived></s:Body></s:Envelope>");
        });
        router.start();
        // UDP and TCP ports are separate, so the SSDP socket can share the HTTP server's port
        // number; bradania.server below names that port. The thread answers exactly one datagram.
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        Thread answer = new Thread(() -> {
            try {
                DatagramPacket search = new DatagramPacket(new byte[1024], 1024);
                ssdp.receive(search);
                // No CRLF follows the LOCATION value, so the client must accept a last header line
                // without a line break.
                byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n"
                        + "LOCATION: http://127.0.0.1:" + port + "/upnp/IGD.xml").getBytes(StandardCharsets.US_ASCII);
                ssdp.send(new DatagramPacket(reply, reply.length, search.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        answer.start();
        System.setProperty("bradania.server", "http://127.0.0.1:" + port);
        try {
            Map<Integer, Object> results = new ConcurrentHashMap<>();
            UpnpInternetStats stats = new UpnpInternetStats(context, (code, value) -> results.put(code, value));
            stats.start();
            stats.join(10000);
            assertTrue(String.valueOf(results.get(300)), stats.isValid());

            stats.collectData();
            // The counters arrive crossed: code 200 carries NewTotalBytesSent (1234) and code 100
            // carries NewTotalBytesReceived (5678).
            assertEquals("1234", results.get(200));
            assertEquals("5678", results.get(100));
        } finally {
            ssdp.close();
            router.stop(0);
        }
    }

    /**
     * Sends status 200 with the exact UTF-8 byte length as Content-Length, then closes the
     * exchange, which ends the response.
     */
    private static void reply(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
