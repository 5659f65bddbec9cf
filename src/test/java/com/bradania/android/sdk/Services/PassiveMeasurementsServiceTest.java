/*
 * setUp grants location, background location and phone-state permissions. It starts a
 * LoopbackServer without a config file and makes the telephony shadow report an in-service LTE
 * network on 26201 with one registered serving cell, 1234567. It also empties Room and the
 * loopback's /logPM list. The tests share the PassiveMeasurementThread singleton and its static
 * previousSignal, so stopMeasuring ends the thread and service after each one. await pumps the
 * main looper while it polls, and the callers turn empty lists into null so that await keeps
 * waiting for them.
 */
package com.bradania.android.sdk.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthLte;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.cell.CellState;
import com.bradania.android.sdk.Workers.BackupWorker;
import com.bradania.android.sdk.Workers.monitors.CallBlockWorker;
import com.bradania.android.sdk.Workers.monitors.PassiveMeasurementThread;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import loopback.LoopbackServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The passive measurement job under Robolectric: cell, signal and location state set through the
 * platform's TelephonyManager and LocationManager, PassiveMeasurementsService and its measurement
 * thread writing a logPassive record, BackupWorker posting it to the loopback /logPM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PassiveMeasurementsServiceTest {

    private Application app;
    private ShadowTelephonyManager telephony;
    private HttpServer server;
    /**
     * Set only by the test that builds the service; stopMeasuring clears it so a second call does
     * nothing to it.
     */
    private ServiceController<PassiveMeasurementsService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE);
        server = LoopbackServer.start(0, null);
        System.setProperty("bradania.server", LoopbackServer.baseUrl(server));

        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        // Network and SIM operator 26201 agree with the cell identity's MCC 262 and MNC 01.
        telephony.setNetworkOperator("26201");
        telephony.setSimOperator("26201");
        telephony.setNetworkCountryIso("de");
        telephony.setDataState(TelephonyManager.DATA_CONNECTED);
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        telephony.setServiceState(ServiceStateBuilder.newBuilder()
                .setVoiceRegState(ServiceState.STATE_IN_SERVICE).setDataRegState(ServiceState.STATE_IN_SERVICE).build());
        // The default serving cell: CI 1234567 on EARFCN 1300.
        setServingCell(1234567, 1300);

        offMain(() -> {
            AppDatabase.getInstance(app).counterDao().deleteAll();
            return null;
        });
        // Cleared so only this test's posts are found there.
        LoopbackServer.posted("/logPM").clear();
    }

    @After
    public void tearDown() throws Exception {
        stopMeasuring();
        server.stop(0);
        System.clearProperty("bradania.server");
    }

    /**
     * The same signal object goes into the cell info and, later, into the reported signal
     * strength, so RSRP -95 and RSRQ -11 match in both places.
     */
    private final CellSignalStrengthLte signal = CellSignalStrengthLteBuilder.newBuilder()
            .setRsrp(-95).setRsrq(-11).setRssi(-65).setCqi(9).setTimingAdvance(12).build();

    /**
     * Replaces the whole cell list with one registered LTE cell with the given CI and EARFCN, PCI
     * 101 and TAC 4321; no timestamp is set.
     */
    private void setServingCell(int ci, int earfcn) {
        List<CellInfo> cells = new ArrayList<>();
        cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(ci).setPci(101).setTac(4321).setEarfcn(earfcn).build())
                .setCellSignalStrength(signal).build());
        telephony.setAllCellInfo(cells);
    }

    /** Room refuses the main (test) thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /** Ends the measurement loop (its last sample is flushed) and the service, as the end of a run does. */
    private void stopMeasuring() throws Exception {
        PassiveMeasurementThread thread = PassiveMeasurementThread.getInstance();
        // The thread is reset and ended only if it is ready, so tests that never started it pass
        // through; the join waits at most 10 s.
        if (thread.isReady()) {
            thread.sendReset(1);
            thread.quitSafely();
            thread.join(10000);
        }
        if (service != null) {
            // Passing null is enough here; the field is then cleared so a later call skips the
            // service.
            service.get().onTaskRemoved(null);
            service = null;
        }
    }

    private static Location fix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52001);
        fix.setLongitude(13.40495);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Setting elapsed realtime as well as wall time makes the location fresh to either clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    private List<CounterRecord> records(String name) throws Exception {
        List<CounterRecord> found = new ArrayList<>();
        for (CounterRecord r : offMain(() -> AppDatabase.getInstance(app).counterDao().getAll())) {
            // name is never null, so calling equals on it also copes with records whose name is
            // null.
            if (name.equals(r.name)) found.add(r);
        }
        return found;
    }

    private static <T> T await(Callable<T> value, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T v = value.call();
        // Keeps polling while the value is null or FALSE; any other value, an empty list included,
        // is returned at once. On timeout, the last value is returned even if it is null or false.
        while ((v == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            v = value.call();
        }
        return v;
    }

    @Test
    public void oneCycleStoresALogPassiveSampleThatBackupWorkerPostsToLogPM() throws Exception {
        // the service ends its own process when it stops: the app declares it in a process of its own
        assertEquals(app.getPackageName() + ":passive", app.getPackageManager()
                .getServiceInfo(new ComponentName(app, PassiveMeasurementsService.class), 0).processName);
        // Only create() runs; onStartCommand is never called.
        service = Robolectric.buildService(PassiveMeasurementsService.class).create();
        // Delivers this GPS location to whatever listeners the service registered with
        // LocationManager.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix());

        // the measurement loop has seen the serving cell
        assertTrue(await(() -> PassiveMeasurementThread.previousSignal != null
                && PassiveMeasurementThread.previousSignal.cellId == 1234567, 20000));
        // the modem reports its signal to the listener the thread registered
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(signal)).build());
        // The thread has taken in the reported signal once previousSignal's RSRP reads -95.
        assertTrue(await(() -> PassiveMeasurementThread.previousSignal.lteRsrp == -95, 20000));
        // Gives the loop a second of samples before the cycle is ended.
        Thread.sleep(1000);

        // what the worker's client sends to end the cycle (message 5)
        new Messenger(service.get().onBind(new Intent())).send(Message.obtain(null, 5));
        List<CounterRecord> stored = await(() -> records("logPassive").isEmpty() ? null : records("logPassive"), 10000);
        stopMeasuring();

        // Exactly one logPassive record; its JSON holds the cell, network type, MCC, location,
        // RSRP and RSRQ lists, session state and per-type network counts.
        assertEquals(1, stored.size());
        JSONObject sample = new JSONObject(stored.get(0).data);
        assertEquals(1234567, sample.getInt("CellID"));
        assertEquals("LTE", sample.getString("NetworkType"));
        assertEquals(262, sample.getInt("MCC"));
        assertEquals(52.52001, sample.getJSONObject("Location").getDouble("Latitude"), 1e-6);
        assertTrue(sample.getJSONObject("LTE_RSRPList").has("-95"));
        assertTrue(sample.getJSONObject("LTE_RSRQList").has("-11"));
        assertTrue(sample.has("state_session"));
        assertTrue(sample.getJSONObject("NetworkList").getInt("LTE") > 0);

        // Installs a new WorkManager through setDelegate with a single-thread executor, since this
        // class never calls WorkManager.initialize.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()));
        // IS_FORCE_KEY set to true is passed to the BackupWorker run.
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(BackupWorker.class)
                .setInputData(new Data.Builder().putBoolean("IS_FORCE_KEY", true).build()).build());
        List<String> posted = await(() -> LoopbackServer.posted("/logPM").isEmpty() ? null : LoopbackServer.posted("/logPM"), 20000);

        // The last post to /logPM is a JSON array whose first element is the stored sample.
        JSONArray batch = new JSONArray(posted.get(posted.size() - 1));
        assertEquals(1234567, batch.getJSONObject(0).getInt("CellID"));
        // Posting removes the logPassive records from Room.
        assertTrue(await(() -> records("logPassive").isEmpty(), 5000));
    }

    /**
     * A serving cell the modem reported just now is read as it is, without asking the modem for an
     * update (which here would name another cell), and the state the loop keeps of it
     * (previousSignal.copyFrom) holds the same cell.
     */
    @Test
    public void aFreshServingCellIsReadAsReportedAndKeptAsTheSameCell() throws Exception {
        // A timestamp of now makes this cell report fresh; the callback list below names 7654321,
        // so reading 1234567 shows that no update was requested.
        telephony.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(1234567).setPci(101).setTac(4321).setEarfcn(1300).build())
                .setCellSignalStrength(signal).build()));
        telephony.setCallbackCellInfos(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01")
                        .setCi(7654321).setPci(102).setTac(4321).setEarfcn(1300).build())
                .setCellSignalStrength(signal).build()));

        // the measurement thread reads the state off the main thread, whose executor takes the modem's update
        Future<CellState> loaded = Executors.newSingleThreadExecutor().submit(() -> {
            CellState state = new CellState();
            state.loadState(app);
            return state;
        });
        // Polling through await pumps the main looper while loadState runs on the executor thread.
        assertTrue(await(loaded::isDone, 5000));
        CellState current = loaded.get();
        assertEquals(1234567, current.cellId);

        CellState kept = new CellState();
        kept.copyFrom(current);
        // copyFrom must carry the snapshot across so that isSameCell matches the original.
        assertTrue(kept.cellSnapshot.isSameCell(current.cellSnapshot));
    }

    @Test
    public void aServingCellChangeClosesTheSampleOfThePreviousCell() throws Exception {
        // Drives the singleton thread directly, without the service: context, start, wait for
        // ready, location, then sendStart.
        PassiveMeasurementThread thread = PassiveMeasurementThread.getInstance();
        thread.setContext(app);
        thread.start();
        assertTrue(await(thread::isReady, 5000));
        thread.setLocation(fix());
        thread.sendStart();
        assertTrue(await(() -> PassiveMeasurementThread.previousSignal.cellId == 1234567, 20000));

        // further passes on the same cell close no sample
        Thread.sleep(5000);
        // Five seconds on an unchanged cell produce no record.
        assertTrue(records("logPassive").isEmpty());

        // Same EARFCN, new CI: only the cell identity changes.
        setServingCell(7654321, 1300);
        List<CounterRecord> stored = await(() -> records("logPassive").isEmpty() ? null : records("logPassive"), 20000);
        assertEquals(1, stored.size());
        JSONObject sample = new JSONObject(stored.get(0).data);
        assertEquals(1234567, sample.getInt("CellID"));
        // The closed sample names the previous cell both at the top level and as server "0" in
        // CellList.
        assertEquals(1234567, sample.getJSONObject("CellList").getJSONObject("Servers").getJSONObject("0").getInt("cellId"));
        // The loop's state then moves on to the new cell.
        assertTrue(await(() -> PassiveMeasurementThread.previousSignal.cellId == 7654321, 10000));
    }

    /**
     * An LTE state that is out of service, with the given call state.
     */
    private static CellState callSample(int callState) {
        CellState s = new CellState();
        s.networkType = TelephonyManager.NETWORK_TYPE_LTE;
        s.serviceState = ServiceState.STATE_OUT_OF_SERVICE;
        s.callState = callState;
        return s;
    }

    /** One sample of the shared signal, waiting until the worker's thread has taken it (out of service marks its time). */
    private static void sample(CallBlockWorker worker, Location here) throws Exception {
        // Reads the worker's private timestamp, then spins until the clock has passed it, so a new
        // mark is strictly greater: for a mark of 1000 ms it waits until 1001.
        long before = ReflectionHelpers.getField(worker, "lastOutOfServiceTime");
        while (System.currentTimeMillis() <= before) {
            Thread.sleep(1);
        }
        // recordSample hands the sample to the worker's own thread; the await below waits up to 5
        // s for that thread to stamp a newer time.
        worker.recordSample(here);
        assertTrue(await(() -> (long) ReflectionHelpers.getField(worker, "lastOutOfServiceTime") > before, 5000));
    }

    @Test
    public void aCallStartedOutOfServiceIsOneCallBlockHoweverManySamplesItStaysOffHook() throws Exception {
        CallBlockWorker worker = new CallBlockWorker(app);
        Location here = fix();
        // An idle, out-of-service first sample comes before the call.
        PassiveMeasurementThread.previousSignal = callSample(TelephonyManager.CALL_STATE_IDLE);
        sample(worker, here);
        // the call goes off-hook within the block window and stays so for three samples
        PassiveMeasurementThread.previousSignal = callSample(TelephonyManager.CALL_STATE_OFFHOOK);
        for (int i = 0; i < 3; i++) {
            sample(worker, here);
        }
        // The worker is stopped before its counts are written out.
        worker.stop();

        JSONObject out = new JSONObject();
        worker.appendTo(out, false);
        // Three off-hook samples in a row count as one block, not three.
        assertEquals(1, out.getInt("CallBlockLTE"));
    }
}
