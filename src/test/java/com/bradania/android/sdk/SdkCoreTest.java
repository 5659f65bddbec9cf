/*
 * Exercises BradaniaSDK's init, worker registration, permission requests, token registration,
 * async HTTP, config caching and backup against a LoopbackServer serving
 * stubs/loopback/config.json. setUp points bradania.server at that server, clears its recorded
 * requests and posts, gives WorkManager a fresh instance with two threads, and sets the network
 * country to de; tearDown undoes each of these. The helpers grant permissions and store a
 * location, run Room calls off the main thread, query unique work by name, and pump the main
 * looper while polling. HeldWorker together with enqueueHeld and inState lets one test keep a work
 * RUNNING among finished works that share its tag.
 */
package com.bradania.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.network.SettingsStore;
import com.google.firebase.FirebaseApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import loopback.LoopbackServer;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/** The SDK's start, worker registration, config and backup, through BradaniaSDK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkCoreTest {

    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LoopbackServer.start(0, Paths.get("stubs/loopback/config.json"));
        // Cleared so each test's assertions count only the requests it caused itself.
        LoopbackServer.configRequests.clear(); // kept per process
        LoopbackServer.posted.clear();
        System.setProperty("bradania.server", LoopbackServer.baseUrl(server));
        CareJobsTest.resetWorkManager(); // one per process: another test class may have left its own
        // Two threads, so one HeldWorker blocked on its latch still leaves a thread for the other
        // works to finish.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Executors.newFixedThreadPool(2)).build());
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("bradania.server");
        server.stop(0);
        CareJobsTest.resetWorkManager(); // the next test has a new application
    }

    /**
     * Grants what the SDK's gates ask for (the passive worker's background location only when asked), and
     * stores a fresh location (its country comes from the network).
     */
    private void grant(boolean background) {
        // Foreground location, Wi-Fi, network and internet permissions are always granted;
        // background location is added only when background is true.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
        if (background) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        here.setAccuracy(10);
        here.setTime(System.currentTimeMillis());
        // The location at 52.5, 13.4 with 10 m accuracy is stamped with the current time so that
        // it counts as fresh.
        SettingsStore.getInstance(app).saveLocation(here);
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        // A new single-thread executor per call; get() blocks until the call ends and rethrows any
        // failure wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private List<WorkInfo> work(String name) throws Exception {
        // Returns an empty list for a name that was never enqueued.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    private boolean pending(String name) throws Exception {
        List<WorkInfo> infos = work(name);
        // Only the first entry is checked: pending means it exists and is not SUCCEEDED, FAILED or
        // CANCELLED.
        return !infos.isEmpty() && !infos.get(0).getState().isFinished();
    }

    /** Runs the main looper until done, at most ms. */
    private static boolean await(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each pass idles the main looper so that work posted there runs, then sleeps 50 ms. The
        // final check after the loop means a condition met right at the deadline still counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** A work that runs until released, or ends at once unless its input asks it to wait. */
    public static class HeldWorker extends androidx.work.Worker {
        /**
         * A count of zero makes await return at once; the test that holds a work swaps in a latch
         * of one and counts it down in finally, so a failing assertion does not leave the worker
         * blocked.
         */
        static volatile CountDownLatch release = new CountDownLatch(0);

        public HeldWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            if (getInputData().getBoolean("hold", false)) {
                try {
                    // Bounded at 60 s, and an interrupt also ends the wait; in every case the work
                    // reports success.
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            return Result.success();
        }
    }

    private OneTimeWorkRequest enqueueHeld(String tag, String id, boolean hold) {
        // A fixed UUID lets the test decide where each work falls in id order under the shared
        // tag.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(HeldWorker.class).setId(UUID.fromString(id)).addTag(tag)
                .setInputData(new Data.Builder().putBoolean("hold", hold).build()).build();
        WorkManager.getInstance(app).enqueue(request);
        return request;
    }

    private boolean inState(OneTimeWorkRequest request, WorkInfo.State state) {
        try {
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            // A null info or a failed lookup counts as not in the state, so await keeps polling.
            return info != null && info.getState() == state;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void aTagWithARunningWorkAmongFinishedOnesIsRunning() throws Exception {
        String tag = "PASSIVE_WORKER_ONE_TIME";
        HeldWorker.release = new CountDownLatch(1);
        // finished work listed before and after the running one, by id and by age
        OneTimeWorkRequest older = enqueueHeld(tag, "00000000-0000-4000-8000-000000000000", false);
        // The first work ends SUCCEEDED before the held one is enqueued, so it is both older and
        // lower by id.
        assertTrue(await(() -> inState(older, WorkInfo.State.SUCCEEDED), 20000));
        OneTimeWorkRequest held = enqueueHeld(tag, "80000000-0000-4000-8000-000000000000", true);
        try {
            assertTrue(await(() -> inState(held, WorkInfo.State.RUNNING), 20000));
            OneTimeWorkRequest later = enqueueHeld(tag, "ffffffff-0000-4000-8000-000000000000", false);
            assertTrue(await(() -> inState(later, WorkInfo.State.SUCCEEDED), 20000));

            // With SUCCEEDED works on both sides by id and by age, isWorkRunning must still find
            // the RUNNING one.
            assertTrue(AlarmReceiver.isWorkRunning(app, tag));
        } finally {
            HeldWorker.release.countDown();
        }
        assertTrue(await(() -> inState(held, WorkInfo.State.SUCCEEDED), 20000));
        // Once the held work has succeeded, every work under the tag is finished and the tag no
        // longer reads as running.
        assertFalse(AlarmReceiver.isWorkRunning(app, tag));
    }

    @Test
    public void passiveRunFromTheAlarmWithoutItsPermissionsLeavesNoReceiverBehind() throws Exception {
        // the alarm finds the passive run due, config and backup not
        SettingsStore store = SettingsStore.getInstance(app);
        // Both timestamps are set to now, so only the passive run is due when the alarm fires.
        store.setLastConfigCheck(System.currentTimeMillis());
        store.setLastBackupTime(System.currentTimeMillis());

        // The receiver is called directly with the alarm's action string, without broadcasting.
        new AlarmReceiver().onReceive(app, new Intent("com.bradania.android.action.ALARM"));

        assertTrue(await(() -> {
            try {
                List<WorkInfo> infos = work("PASSIVE_WORKER_ONE_TIME");
                return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        // No receiver registered for the STATE action may remain once the passive work has ended.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.getIntentFilter().hasAction("com.bradania.android.sdk.STATE")));
    }

    @Test
    public void initWithoutPermissionsRegistersNoGatedWorker() throws Exception {
        // No permissions are granted in this test.
        BradaniaSDK.init(app);

        assertTrue(work("CONFIG_COMMAND_WORKER").isEmpty());
        assertTrue(work("PASSIVE_WORKER").isEmpty());
        assertFalse(BradaniaSDK.Probe.isRegisteredPassiveWorker(app));
        assertFalse(BradaniaSDK.Probe.isRegisteredConfigWorker(app));
        // The backup work is registered even without any permission.
        assertTrue(pending("BackupWorker"));
        // Without permissions the one-time passive run is not enqueued at all.
        BradaniaSDK.Probe.startPassiveWorkerOnce(app);
        assertTrue(work("PASSIVE_WORKER_ONE_TIME").isEmpty());
    }

    @Test
    public void workersAreRegisteredQueriedAndUnregistered() throws Exception {
        // Background location is granted as well; both periodic workers are expected to register.
        grant(true);
        BradaniaSDK.init(app);
        assertTrue(pending("CONFIG_COMMAND_WORKER"));
        assertTrue(pending("PASSIVE_WORKER"));
        assertTrue(BradaniaSDK.Probe.isRegisteredPassiveWorker(app));
        assertTrue(BradaniaSDK.Probe.isRegisteredConfigWorker(app));

        BradaniaSDK.Probe.unregisterPassiveWorker(app);
        BradaniaSDK.Probe.unregisterConfigWorker(app);
        assertFalse(BradaniaSDK.Probe.isRegisteredPassiveWorker(app));
        assertFalse(BradaniaSDK.Probe.isRegisteredConfigWorker(app));
        // Unregistering cancels the unique work, so its first entry ends CANCELLED rather than
        // disappearing.
        assertEquals(WorkInfo.State.CANCELLED, work("PASSIVE_WORKER").get(0).getState());
        assertEquals(WorkInfo.State.CANCELLED, work("CONFIG_COMMAND_WORKER").get(0).getState());
        // After the config worker is unregistered, startConfigTest enqueues no one-time config
        // work.
        BradaniaSDK.Probe.startConfigTest(app);
        assertTrue(work("CONFIG_COMMAND_WORKER_ONE_TIME").isEmpty());

        BradaniaSDK.Probe.registerPassiveWorker(app);
        assertTrue(BradaniaSDK.Probe.isRegisteredPassiveWorker(app));
        assertTrue(pending("PASSIVE_WORKER"));
        // The id is non-empty and the same as the one kept in SettingsStore.
        String id = BradaniaSDK.Probe.getUniqueID(app);
        assertFalse(id.isEmpty());
        assertEquals(id, SettingsStore.getInstance(app).getUniqueId());
    }

    @Test
    public void askPermissionsAsksForegroundLocationFirstThenBackgroundAlone() {
        // setup() takes the activity through create, start and resume, so it can request
        // permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // With nothing granted, the first request asks for coarse and fine location, in that
        // order.
        BradaniaSDK.askPermissions(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Android 11 and later ignore a request naming background location with the foreground ones
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        BradaniaSDK.askPermissions(activity);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void initRegistersTheTokenOfTheSdkSenderAndKeepsTheDefaultApp() throws Exception {
        grant(false);
        BradaniaSDK.init(app);

        SettingsStore store = SettingsStore.getInstance(app);
        // Tokens come back asynchronously, so the test waits, pumping the main looper, until both
        // stored values are non-empty.
        assertTrue(await(() -> !store.getStoredToken().isEmpty() && !store.getLastToken().isEmpty(), 20000));
        // the token asked for the SDK's sender is the one its Firebase app holds for that sender
        assertEquals(store.getLastToken(), store.getStoredToken());
        // The SDK must reuse the process's default FirebaseApp instead of creating another one as
        // the default.
        assertSame(FirebaseApp.getInstance(), SdkInitializer.getDefaultFirebaseApp(app));
    }

    @Test
    public void asyncGetWithoutCallbackReleasesItsConnection() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("pn", "no-callback");
        // A null callback is the case under test.
        HttpHelper.getAsync(LoopbackServer.baseUrl(server) + "/config-de.json", params, null);

        assertTrue(await(() -> LoopbackServer.configRequests.contains("pn=no-callback"), 20000));
        // the config in the answer's body is left unread: the connection goes back to the pool all the same
        ConnectionPool pool = ((OkHttpClient) ReflectionHelpers.getStaticField(HttpHelper.class, "client")).connectionPool();
        // A count above zero proves a connection was made; the idle count equalling the total
        // proves it went back to the pool.
        assertTrue(await(() -> pool.connectionCount() > 0 && pool.idleConnectionCount() == pool.connectionCount(), 5000));
    }

    @Test
    public void configIsFetchedFromTheReplacementAndCached() throws Exception {
        grant(false);
        BradaniaSDK.init(app); // its debug log reads the config
        // init's callers that found no config each download it: wait until the config is stored and
        // no request has arrived for two seconds
        assertTrue(await(() -> SettingsStore.getInstance(app).getConfig() != null, 20000));
        // Repeats while new requests keep arriving: sample the count, pump the looper for 2 s, and
        // compare. For example, counts of 2 then 3 loop again, and 3 then 3 stop.
        int fetched;
        do {
            fetched = LoopbackServer.configRequests.size();
            await(() -> false, 2000);
        } while (fetched != LoopbackServer.configRequests.size());
        assertTrue(fetched > 0);
        assertTrue(LoopbackServer.configRequests.get(0).contains("pn=" + app.getPackageName()));
        // The cached config carries the check interval from the stub file.
        assertEquals(86400, SettingsStore.getInstance(app).getConfig().getCheckInterval());

        BradaniaSDK.Probe.startConfigTest(app); // runs ProbeHelper with the cached config
        await(() -> false, 2000);
        // An unchanged count shows that ProbeHelper used the cached config instead of fetching it
        // again.
        assertEquals(fetched, LoopbackServer.configRequests.size());
    }

    @Test
    public void backedUpRecordsArePostedAndRemoved() throws Exception {
        BradaniaSDK.init(app);
        // Two records with names logS and logC; their data strings are what must appear verbatim
        // among the /logs posts.
        CounterRecord speed = new CounterRecord();
        speed.timestamp = System.currentTimeMillis();
        speed.name = "logS";
        speed.data = "{\"TestResult\":\"Ping=12\"}";
        CounterRecord command = new CounterRecord();
        command.timestamp = System.currentTimeMillis();
        command.name = "logC";
        command.data = "{\"Command\":\"PROBE|id=7\"}";
        // Room rejects main-thread access, so the insert goes through offMain.
        offMain(() -> {
            AppDatabase.getInstance(app).counterDao().insert(speed, command);
            return null;
        });

        BradaniaSDK.Probe.startBackupWorkerOnce(app);

        // Both bodies must arrive as posted to /logs, whatever order and whatever other posts
        // there are.
        assertTrue(await(() -> LoopbackServer.posted("/logs").containsAll(List.of(speed.data, command.data)), 20000));
        // After posting, no record named logS or logC may remain in the database.
        assertTrue(await(() -> {
            try {
                return offMain(() -> AppDatabase.getInstance(app).counterDao().getAll()).stream()
                        .noneMatch(r -> r.name.equals("logS") || r.name.equals("logC"));
            } catch (Exception e) {
                return false;
            }
        }, 20000));
    }
}
