/*
 * Exercises the SDK end to end against a local HTTP server that setUp starts from a temporary file
 * holding CONFIG, pointing the SDK at it through the bradania.server system property. Every test
 * gets a fresh WorkManager with a four-thread executor, a German mobile network and an empty
 * region cache, and tearDown undoes the property, the server and the WorkManager in turn. Tests
 * call the SDK's public entry points and then poll for the outcome: callback values in a queue,
 * request bodies the server recorded, SettingsStore contents, Room records or WorkManager state.
 * SpeedLoopback.await does the polling with a time limit in milliseconds, so slow background work
 * fails an assertion instead of hanging.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.bradania.android.sdk.Helpers.EuRegionChecker;
import com.bradania.android.sdk.Helpers.GeofenceManager;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Public.Model.ReportCompletionResult;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.Workers.WifiCareConfigWorker;
import com.bradania.android.sdk.Workers.WifiCareWorker;
import com.bradania.android.sdk.data.GeofenceTestAction;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import loopback.CareEndpoints;
import loopback.LoopbackServer;

/**
 * The SDK's connection-issue report, Wi-Fi care settings, geofenced config jobs and FCM commands,
 * each from its public call against the loopback replacement (stubs/loopback), with the
 * permissions the SDK's gates ask for granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CareJobsTest {

    /**
     * The remote config the server hands out: job1's test area is a 1000 radius around 52.52,
     * 13.405 with grid size 500, and it has one command per connection type, c1 for Wi-Fi and c2
     * for mobile, both with gridInterval 600; the 100 maxMobileMB is the budget the mobile probe
     * test starts over.
     */
    private static final String CONFIG = "{\"checkInterval\":86400,\"maxMobileMB\":100,"
            + "\"settings\":{\"sendingResults\":{\"appIds\":[\"com.lorderen\"],\"url\":\"https://probe-logger.example\"}},"
            + "\"jobs\":[{\"id\":\"job1\",\"appIds\":[\"com.lorderen\"],\"gridSize\":500,"
            + "\"testAreas\":[{\"latitude\":52.52,\"longitude\":13.405,\"radius\":1000}],"
            + "\"commands\":[{\"id\":\"c1\",\"command\":\"TCP|host=127.0.0.1|\",\"connectionType\":\"wifi\","
            + "\"count\":5,\"areaInterval\":3600,\"gridInterval\":600},"
            + "{\"id\":\"c2\",\"command\":\"TCP|host=127.0.0.1|\",\"connectionType\":\"mobile\","
            + "\"count\":5,\"areaInterval\":3600,\"gridInterval\":600}]}]}";

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the SDK's permission checks pass, background location included for
        // the geofence path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        Path config = Files.createTempFile("config", ".json");
        Files.write(config, CONFIG.getBytes("UTF-8"));
        // baseUrl(server) gives the address the SDK must use, so the property below is set from
        // the started server rather than from a fixed port.
        server = LoopbackServer.start(0, config);
        System.setProperty("bradania.server", LoopbackServer.baseUrl(server));
        resetWorkManager(); // one per process: another test class may have left its own
        // WorkManager.initialize throws if an instance already exists, which is why the reset
        // above has to come first.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newFixedThreadPool(4)).build());
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // The country "de" is what makes the region restricted once GDPR is on, giving UniqueID
        // NONE; the operator name is asserted in the connection-issue reports.
        telephony.setNetworkCountryIso("de");
        telephony.setNetworkOperatorName("Loopback Mobile");
        ReflectionHelpers.setStaticField(EuRegionChecker.class, "cachedRestricted", null); // the region is cached per process
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("bradania.server");
        server.stop(0);
        resetWorkManager(); // the next test has a new application
    }

    /** Cancels the instance's work and waits for it, so every worker stops within its own test; then drops the instance. */
    static void resetWorkManager() throws Exception {
        WorkManagerImpl current = WorkManagerImpl.getInstance();
        if (current != null)
            current.cancelAllWork().getResult().get();
        // Both the static default instance and the delegate are cleared so the next initialize
        // finds nothing and can build a new instance for the new application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
    }

    private void connect(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A new capabilities object replaces the active network's, so switching to cellular drops
        // the Wi-Fi transport set earlier rather than adding to it.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Connected to Wi-Fi whose DHCP gateway is this machine; the scan sees it and one neighbour. */
    private void connectWifi() {
        connect(NetworkCapabilities.TRANSPORT_WIFI);
        WifiManager wm = app.getSystemService(WifiManager.class);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the IPv4 address in little-endian order, so the low byte 0x7f is the
        // first octet.
        dhcp.gateway = 0x0100007f; // 127.0.0.1
        shadowOf(wm).setDhcpInfo(dhcp);
        WifiInfo info = wm.getConnectionInfo();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(info).setSSID("home");
        shadowOf(info).setRssi(-50);
        // The first entry shares the connected BSSID and yields UserNetworkStr "2412:20"; the
        // second is the neighbour reported as "5180:20:1".
        shadowOf(wm).setScanResults(Arrays.asList(scan("aa:bb:cc:dd:ee:ff", 2412), scan("11:22:33:44:55:66", 5180)));
    }

    private static ScanResult scan(String bssid, int frequency) {
        ScanResult s = new ScanResult();
        s.BSSID = bssid;
        // channelWidth is left at its default, CHANNEL_WIDTH_20MHZ (0), which is where the ":20"
        // in the expected strings comes from.
        s.frequency = frequency;
        s.capabilities = "[WPA2-PSK-CCMP]";
        return s;
    }

    private static Location location(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private void setDeviceLocation(double lat, double lon) {
        // Written straight into the SDK's SettingsStore, the same store several assertions later
        // read back.
        SettingsStore.getInstance(app).saveLocation(location(lat, lon));
    }

    /** The next value the SDK hands back, waiting at most seconds. */
    private static <T> T await(BlockingQueue<T> queue, long seconds) throws InterruptedException {
        // Converts seconds to the milliseconds SpeedLoopback.await takes; on timeout poll returns
        // null, so the caller's assertEquals fails instead of blocking.
        SpeedLoopback.await(() -> !queue.isEmpty(), seconds * 1000);
        return queue.poll();
    }

    @Test
    public void connectionIssueReportReachesLogCiAndIsQueuedWhenRefused() throws Exception {
        connectWifi();
        setDeviceLocation(52.52, 13.405);
        // GDPR on together with the German network country makes the region restricted, hence
        // UniqueID NONE below.
        BradaniaSDK.isGDPR(app, true);
        BlockingQueue<ReportCompletionResult> results = new LinkedBlockingQueue<>();

        BradaniaSDK.reportConnectionIssue(app, 3, "no signal", "r-1", results::add);

        assertEquals(ReportCompletionResult.REPORT_SENT, await(results, 60));
        List<String> posted = LoopbackServer.posted("/logCI");
        // The last body posted to /logCI is this report, whatever earlier requests the server has
        // recorded.
        JSONObject report = new JSONObject(posted.get(posted.size() - 1));
        assertEquals("3", report.getString("ConnectionIssue"));
        assertTrue(report.toString().contains("no signal"));
        assertTrue(report.getString("Router").contains("|FriendlyName=Loopback router"));
        assertEquals("2412:20", report.getString("UserNetworkStr"));
        assertEquals("5180:20:1", report.getString("NeighbourWifis"));
        // the gateway pings: three round-trip times, no errors
        assertEquals("0:3", report.getString("Packets"));
        // Three comma-separated round-trip times match the three received packets in "0:3".
        assertEquals(3, report.getString("Pings").split(",").length);
        assertEquals("Loopback Mobile", report.getString("NetworkOperator"));
        assertEquals("NONE", report.getString("UniqueID")); // DE is a restricted country

        // on mobile data an empty message is left out; a server that can't be reached leaves the report queued
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Port 1 on the local host refuses connections, so the send fails and the report has to be
        // kept for later.
        System.setProperty("bradania.server", "http://127.0.0.1:1");
        BradaniaSDK.reportConnectionIssue(app, 4, "", null, null, results::add);

        assertEquals(ReportCompletionResult.REPORT_QUEUED, await(results, 60));
        // Room refuses queries on the main thread by default, so the DAO is read on a separate
        // executor and the test waits for its result.
        List<CounterRecord> queued = Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(app).counterDao().getAll()).get();
        JSONObject kept = new JSONObject(queued.get(queued.size() - 1).data);
        assertEquals("logConnectionIssue", queued.get(queued.size() - 1).name);
        assertEquals("4", kept.getString("ConnectionIssue"));
        // With an empty message and on mobile data, the comment, phone number and SSID fields are
        // absent rather than empty.
        assertFalse(kept.has("PhoneNumber"));
        assertFalse(kept.has("Comment"));
        assertFalse(kept.has("SSID"));
        assertEquals("Loopback Mobile", kept.getString("NetworkOperator"));
    }

    @Test
    public void connectionIssueReportKeepsTheWifiFieldsWhenTheAccessPointIsNotInTheScan() throws Exception {
        connectWifi();
        // a stale scan: the connected access point is missing, a 320 MHz neighbour is in it
        ScanResult wide = scan("11:22:33:44:55:66", 5955);
        // The neighbour's width is reported as 320 in NeighbourWifis, unlike the 20 of the default
        // width.
        wide.channelWidth = ScanResult.CHANNEL_WIDTH_320MHZ;
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(wide));
        setDeviceLocation(52.52, 13.405);
        BlockingQueue<ReportCompletionResult> results = new LinkedBlockingQueue<>();

        BradaniaSDK.reportConnectionIssue(app, 3, "no signal", "r-2", results::add);

        assertEquals(ReportCompletionResult.REPORT_SENT, await(results, 60));
        List<String> posted = LoopbackServer.posted("/logCI");
        JSONObject report = new JSONObject(posted.get(posted.size() - 1));
        // SSID and signal level still come from the connection info even though the connected
        // access point is not in the scan.
        assertEquals("home", report.getString("SSID"));
        assertEquals("5955:320:1", report.getString("NeighbourWifis"));
        assertEquals("0:3", report.getString("Packets"));
        assertEquals(-50, report.getInt("WifiSignalLevel"));
        // Without a scan entry for the connected BSSID there is nothing to build UserNetworkStr
        // from, so the field is omitted.
        assertFalse(report.has("UserNetworkStr"));
    }

    @Test
    public void wifiCareSettingsUploadedAreDownloadedAgain() throws Exception {
        Settings settings = new Settings();
        settings.setWifiCareScan(true);
        settings.setWifiCareScanFrequency(45);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();

        BradaniaSDK.WifiCare.uploadSettingsToTheServer(app, settings, (code, body) -> results.add(code));
        // The callback's first argument is the HTTP status, and 200 means the server accepted the
        // settings.
        assertEquals(200, await(results, 20));
        // the upload's own download cancels and sets the alarm again: let it finish first
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // 45 minutes of scan frequency is 45 * 60 * 1000 = 2,700,000 ms of alarm interval.
        SpeedLoopback.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null
                && shadowOf(alarms).peekNextScheduledAlarm().interval == 45 * 60 * 1000L, 20_000);
        // On 200 the queue gets the Settings, otherwise the Integer code, which then fails the
        // cast below.
        BradaniaSDK.WifiCare.downloadSettingsFromTheServer(app, (s, code) -> results.add(code == 200 ? s : code));

        Settings downloaded = (Settings) await(results, 20);
        assertEquals(Integer.valueOf(45), downloaded.getWifiCareScanFrequency());
        assertTrue(downloaded.getWifiCareScan());
        // the downloaded config is kept and paces the Wi-Fi care alarm
        assertTrue(SettingsStore.getInstance(app).getDeviceConfig().contains("\"WifiCareScanFrequency\":45"));
        assertEquals(45 * 60 * 1000L, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().interval);

        // no settings: the code answers 418 without asking the server
        BradaniaSDK.WifiCare.uploadSettingsToTheServer(app, null, (code, body) -> results.add(code));
        // Five seconds is enough here because the answer comes without a request to the server.
        assertEquals(418, await(results, 5));
    }

    private boolean finished(String uniqueWork) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueWork).get();
            // An empty list means the unique work has not been enqueued yet, so it counts as not
            // finished; only SUCCEEDED, FAILED and CANCELLED count as finished.
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            // Wrapped as AssertionError so the polling lambdas can call this without declaring
            // checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Milliseconds since the stored device config says it was downloaded. */
    private long storedDeviceConfigAge() {
        // The timestamp is compared with currentTimeMillis, so it has to be in milliseconds.
        return System.currentTimeMillis() - new Gson().fromJson(SettingsStore.getInstance(app).getDeviceConfig(), DeviceConfig.class).getTimestamp();
    }

    @Test
    public void wifiCareConfigDownloadedByTheWorkersKeepsItsDownloadTime() throws Exception {
        connectWifi();
        // An empty BSSIDs list: the download only has to be stored, not to match the connected
        // access point.
        CareEndpoints.setDeviceConfig(NetworkUtils.getDeviceId(app), "{\"BSSIDs\":[]}");

        // the config worker's download
        OneTimeWorkRequest fetch = new OneTimeWorkRequest.Builder(WifiCareConfigWorker.class).build();
        WorkManager.getInstance(app).enqueue(fetch);
        assertTrue(SpeedLoopback.await(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(fetch.getId()).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 20_000));
        // Under a minute old means the worker's download stamped the config with the time it was
        // fetched.
        assertTrue(storedDeviceConfigAge() < 60_000);

        // a test the user starts downloads the config again in the Wi-Fi care worker
        SettingsStore.getInstance(app).setDeviceConfig("{\"BSSIDs\":[],\"Timestamp\":1}");
        assertTrue(SpeedLoopback.await(() -> !WifiCareWorker.running, 30_000)); // an earlier test's worker may still be ending
        BradaniaSDK.WifiCare.startTestManually(app);
        // WifiCareWorker_ONE_TIME is the unique work name the manual start runs under.
        assertTrue(SpeedLoopback.await(() -> finished("WifiCareWorker_ONE_TIME"), 30_000));
        assertTrue(storedDeviceConfigAge() < 60_000);
    }

    @Test
    public void wifiCareTestOnAListedAccessPointPostsItsSpeedResult() throws Exception {
        connectWifi();
        SettingsStore store = SettingsStore.getInstance(app);
        store.saveConfig(new Gson().fromJson("{\"checkInterval\":86400,\"settings\":{\"getServers\":{\"appIds\":[\"com.lorderen\"],"
                + "\"url\":\"https://speed.example/servers\"}}}", com.bradania.android.sdk.data.remoteconfig.Config.class));
        // A current timestamp goes with the stored config that carries the getServers URL.
        store.setConfigTimestamp(System.currentTimeMillis());
        String device = NetworkUtils.getDeviceId(app);
        // The listed BSSID is upper case and the connection info's is lower case, so the match
        // must ignore case for the test to run.
        CareEndpoints.setDeviceConfig(device, "{\"BSSIDs\":[\"AA:BB:CC:DD:EE:FF\"]}"); // the operator lists this access point
        List<String> posted = LoopbackServer.posted("/Users.svc/json/InsertWifiScanResults");
        // posted returns the server's own list, so clearing it leaves only this test's upload and
        // the await below sees new entries as they arrive.
        posted.clear();

        BradaniaSDK.WifiCare.startTestManually(app);

        assertTrue(SpeedLoopback.await(() -> !posted.isEmpty(), 120_000));
        JSONObject body = new JSONObject(posted.get(0));
        assertEquals(device, body.getString("UniqueID"));
        // ResultJSON arrives compressed and is expanded with the speedtest package's NetworkUtils,
        // not the network package's class used for the device ID.
        JSONObject result = new JSONObject(com.bradania.android.sdk.speedtest.NetworkUtils.decompressString(body.getString("ResultJSON")));
        JSONObject test = result.getJSONObject("wifiTestResult");
        assertEquals("aa:bb:cc:dd:ee:ff", test.getString("bssid"));
        assertTrue(test.getDouble("downloadSpeed") > 0 && test.getDouble("uploadSpeed") > 0);
        // Both entries of connectWifi's scan show up in the result.
        assertEquals(2, result.getJSONArray("wifiNetwork").length());
    }

    @Test
    public void geofencedConfigJobRunsInsideItsAreaAndExitReachesTheReceiver() throws Exception {
        connectWifi();
        SettingsStore store = SettingsStore.getInstance(app);
        // Marked as registered before the config test is started.
        store.setConfigRegistered(true);
        setDeviceLocation(52.521, 13.406); // inside job1's test area

        BradaniaSDK.Probe.startConfigTest(app);

        // Region results are keyed by job ID, so job1's key appears once its command has run.
        assertTrue("job1 ran inside its area", SpeedLoopback.await(() -> store.getRegionResults() != null && store.getRegionResults().containsKey("job1"), 60_000));
        List<?> actions = store.getRegionResults().get("job1");
        assertEquals(1, actions.size());
        assertNotNull(store.getStoredLocations().get("job1"));
        assertNotNull(store.getMainAreaLocation());
        // All config work must be finished before the geofence events, or a late worker could add
        // a second action to job1.
        assertTrue(SpeedLoopback.await(() -> configWork().stream().allMatch(w -> w.getState().isFinished()), 30_000));

        // the device is seen inside, then leaves: the Play services stand-in tells GeofenceBroadcastReceiver,
        // which keeps the location and starts the config worker there; outside the test area the job is dropped
        GeofencingClient geofences = LocationServices.getGeofencingClient(app);
        geofences.deliverLocation(location(52.521, 13.406));
        // 52.60 is about 0.08 degrees, roughly 8.9 km, north of the area's centre and well outside
        // its 1000 radius.
        assertEquals(1, geofences.deliverLocation(location(52.60, 13.405)));
        // Running the main looper lets the queued receiver work happen before the history is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(store.getGeofenceHistory().contains("52.6"));
        assertTrue("job1 is dropped outside its area", SpeedLoopback.await(() -> !store.getStoredLocations().containsKey("job1"), 60_000));
        // Dropping the job's stored location leaves its earlier run in the region results.
        assertEquals(1, store.getRegionResults().get("job1").size());
    }

    private List<WorkInfo> configWork() {
        try {
            return WorkManager.getInstance(app).getWorkInfosByTag("CONFIG_COMMAND_WORKER_ONE_TIME").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mobileProbeBudgetStartsAfreshEachThirtyDays() throws Exception {
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        SettingsStore store = SettingsStore.getInstance(app);
        // The 31 days are built in long arithmetic: 31 * 24 * 60 * 60 * 1000 = 2,678,400,000 ms,
        // more than an int can hold.
        store.setMobileTrafficUsed(500); // over the config's 100 MB, but counted more than 30 days ago
        store.setMobileResetTime(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        CountDownLatch done = new CountDownLatch(1);
        ProbeHelper helper = new ProbeHelper();
        helper.setCallback(done::countDown);

        // refresh runs on its own thread and reports back only through the latch's callback.
        new Thread(() -> helper.refresh(app, location(52.521, 13.406))).start();

        assertTrue(done.await(60, TimeUnit.SECONDS));
        List<GeofenceTestAction> actions = store.getRegionResults().get("job1");
        assertEquals(1, actions.size());
        // On cellular only the mobile command c2 qualifies, so the Wi-Fi command c1 does not run.
        assertEquals("c2", actions.get(0).getIdCommand()); // the mobile command, not the Wi-Fi one
        assertTrue(store.getMobileTrafficUsed() < 100);
        // A reset time within the last minute shows the budget period restarted during this
        // refresh.
        assertTrue(store.getMobileResetTime() > System.currentTimeMillis() - 60000);
    }

    @Test
    public void staleCommandsNearTheLastRunRunOnceEach() throws Exception {
        connect(NetworkCapabilities.TRANSPORT_CELLULAR);
        SettingsStore store = SettingsStore.getInstance(app);
        // The grid cells are counted from this anchor at the centre of job1's area.
        store.saveRegionLocation("job1", location(52.52, 13.405)); // the grid's anchor
        HashMap<String, String> lastRun = new HashMap<>();
        lastRun.put("job1", "52.5205|13.4055"); // within the grid size of where the device is now
        store.saveRegionLocations(lastRun);
        // 20 * 60 * 1000 = 1,200,000 ms, twenty minutes, older than the commands' gridInterval of
        // 600.
        long earlier = System.currentTimeMillis() - 20 * 60 * 1000L; // past both commands' gridInterval
        Map<String, List<GeofenceTestAction>> previous = new HashMap<>();
        // Both earlier runs sit in cell 1:0, so the new run's cell 0:0 counts as a different cell.
        previous.put("job1", new ArrayList<>(Arrays.asList(new GeofenceTestAction("job1", "1:0", "c1", earlier),
                new GeofenceTestAction("job1", "1:0", "c2", earlier))));
        store.saveRegionResults(previous);
        CountDownLatch done = new CountDownLatch(1);
        ProbeHelper helper = new ProbeHelper();
        helper.setCallback(done::countDown);

        // The device is at 52.521, 13.406, about 55 m north and 34 m east of the last run at
        // 52.5205, 13.4055.
        new Thread(() -> helper.refresh(app, location(52.521, 13.406))).start();

        assertTrue(done.await(60, TimeUnit.SECONDS));
        List<GeofenceTestAction> actions = store.getRegionResults().get("job1");
        assertEquals(3, actions.size()); // the two earlier ones and the mobile command once in cell 0:0
        assertEquals("0:0", actions.get(2).getGridIndex());
        assertEquals("c2", actions.get(2).getIdCommand());
    }

    @Test
    public void restrictedRegionIsCheckedOnceLocationIsAllowed() {
        // No cache reset between the two calls, so flipping the GDPR flag alone must change the
        // answer.
        BradaniaSDK.isGDPR(app, false);
        assertFalse(EuRegionChecker.isInRestrictedCountry(app, "DE"));

        BradaniaSDK.isGDPR(app, true);
        assertTrue(EuRegionChecker.isInRestrictedCountry(app, "DE"));
    }

    @Test
    public void geofenceRadiusAndRestrictedRegion() {
        GeofenceManager gm = new GeofenceManager(app);
        Location home = new Location("gps");
        home.setLatitude(52.52);
        home.setLongitude(13.405);
        SettingsStore.getInstance(app).setBigAreaLocation(new Gson().toJson(LocationSnapshot.fromLocation(home)));
        Location near = new Location("gps");
        // Both points keep the longitude, so the distance is the latitude difference: 0.43 degrees
        // is about 48 km and 1 degree about 111 km, and the radius the manager uses lies between
        // them.
        near.setLatitude(52.95); // about 48 km north
        near.setLongitude(13.405);
        Location far = new Location("gps");
        far.setLatitude(53.52); // about 111 km north
        far.setLongitude(13.405);
        assertTrue(gm.isWithinRadius(app, near));
        assertFalse(gm.isWithinRadius(app, far));

        BradaniaSDK.isGDPR(app, true);
        // Lower-case "de" counts as the same restricted country as "DE".
        assertTrue(restricted("de"));
        assertFalse(restricted("US"));
        assertTrue(restricted(null)); // unknown country: treated as restricted
        BradaniaSDK.isGDPR(app, false);
        // With GDPR off even the restricted country reports false.
        assertFalse(restricted("DE"));
    }

    private boolean restricted(String countryCode) {
        // The region answer is cached per process, so it is cleared before each check to make
        // every call evaluate its own country code.
        ReflectionHelpers.setStaticField(EuRegionChecker.class, "cachedRestricted", null);
        return EuRegionChecker.isInRestrictedCountry(app, countryCode);
    }

    @Test
    public void fcmCommandFromTheSdkSenderRunsIt() throws Exception {
        SettingsStore.getInstance(app).setConfigRegistered(true);
        String sender = BradaniaSDK.Probe.getSenderID();
        assertNotNull(sender);

        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(sender, Collections.singletonMap("command", "unknown"), null));
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage("someone-else", Collections.singletonMap("command", "config"), null));
        // The query over every state must be empty: neither an unknown command from the SDK's
        // sender nor a known command from another sender enqueues any work.
        assertTrue(WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.values())).get().isEmpty());

        // "config" runs the config worker, which fetches the config for where the device is
        setDeviceLocation(52.52, 13.405);
        // No config is stored before the command, so a config appearing afterwards can only come
        // from this command's worker.
        assertNull(SettingsStore.getInstance(app).getConfig());
        BradaniaSDK.Probe.sendMessage(app, new RemoteMessage(sender, Collections.singletonMap("command", "config"), null));
        // The worker is already listed under its tag right after sendMessage returns.
        assertEquals(1, configWork().size());
        // the config stored in this application: a late request of another test can't stand in for it
        assertTrue(SpeedLoopback.await(() -> SettingsStore.getInstance(app).getConfig() != null, 30_000));
    }
}
