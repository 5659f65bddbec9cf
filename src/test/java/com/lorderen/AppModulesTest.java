/*
 * Builds MainActivity with Robolectric before each test, takes the app's React native modules from
 * the activity's ReactContext and calls their methods directly. The calls pass PromiseImpl and
 * CallbackImpl objects that record how they were settled or invoked. Platform state is set through
 * Robolectric shadows and system broadcasts, and the main looper is idled so queued receivers run
 * before the asserts. Events the modules emit to JavaScript are read back by name with events()
 * and last(); last() fails the test when nothing was emitted.
 */
package com.lorderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.SpeedLoopback;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.SettingsStore;
import com.facebook.react.bridge.CallbackImpl;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.google.gson.Gson;
import com.lorderen.RNAlarmTimer.AlarmTimerModule;
import com.lorderen.RNBluetooth.RNBluetoothModule;
import com.lorderen.RNPermission.RNPermissionModule;
import com.lorderen.RNSignalInfo.RNSignalModule;
import com.lorderen.RNSpeedTest.RNSpeedTestModule;
import com.lorderen.RNWakeLock.RNWakeLockModule;
import com.lorderen.Utils.Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's React modules as the host created them, called the way the JavaScript bridge calls
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {

    /**
     * All four fields are set by start() before each test. The controller is kept so a test can
     * take the activity through pause, stop and destroy.
     */
    private MainApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ReactContext reactContext;

    @Before
    public void start() {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so getReactContext is asked
        // of a running activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        reactContext = activity.getReactContext();
    }

    /**
     * Returns the data of every emitted event whose name matches exactly, in emission order, or an
     * empty list when there is none.
     */
    static List<Object> events(ReactContext reactContext, String name) {
        List<Object> data = new ArrayList<>();
        for (ReactContext.Event event : reactContext.getEmittedEvents()) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }

    /**
     * Wraps the given strings in a WritableNativeArray in argument order, the array type the
     * permission methods take.
     */
    private static WritableNativeArray array(String... values) {
        WritableNativeArray array = new WritableNativeArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    @Test
    public void logLinesReachReactThroughTheLoggingModule() {
        // A warning logged through Utils.w is expected to arrive as a log event carrying the tag,
        // the message and Log.WARN as its priority.
        Utils.w("AppTest", "disk almost full");
        Map<?, ?> line = (Map<?, ?>) last(events(reactContext, "com.lorderen.RNReactLogging:log"));
        assertEquals("AppTest", line.get("tag"));
        assertEquals("disk almost full", line.get("message"));
        assertEquals(android.util.Log.WARN, line.get("priority"));
    }

    /**
     * Asserts first, so an empty list fails with a test failure instead of an index exception.
     */
    private static Object last(List<Object> list) {
        assertFalse(list.isEmpty());
        return list.get(list.size() - 1);
    }

    @Test
    public void alarmTimerFiresTimeoutEventAndStopCancelsIt() throws Exception {
        AlarmTimerModule timer = reactContext.getNativeModule(AlarmTimerModule.class);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Timer 7 schedules one alarm 5000 ms ahead. Stopping id 99, which was never started, must
        // leave that alarm in place, so exactly one alarm remains.
        timer.startTimer(7, 5000);
        timer.stopTimer(99); // never started: nothing to cancel
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        // Compared with 4000 ms rather than 5000 to leave a second for the time spent between
        // scheduling and this check.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 4000);

        // Firing the alarm and idling the looper runs its receiver. The timeout event is then
        // polled for up to 5 seconds, every 20 ms, in case it is emitted after the receiver
        // returns.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (events(reactContext, "com.lorderen.alarm:timeout").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The event carries the id given to startTimer, here 7.
        assertEquals(7, ((Map<?, ?>) last(events(reactContext, "com.lorderen.alarm:timeout"))).get("id"));

        // Stopping a running timer by its id removes its alarm from the schedule.
        timer.startTimer(8, 1000);
        timer.stopTimer(8);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bluetoothPairedNearbyAndStateChanges() {
        // Both runtime permissions are granted first so the module's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RNBluetoothModule bluetooth = reactContext.getNativeModule(RNBluetoothModule.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The headset is made bonded and returned as the only bonded device, which is what
        // getPairedDevices reports.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));

        PromiseImpl available = new PromiseImpl();
        bluetooth.checkBluetoothAvailable(available);
        // An enabled adapter resolves the availability promise with true.
        assertEquals(true, available.getValue());

        CallbackImpl paired = new CallbackImpl();
        bluetooth.getPairedDevices(paired);
        // getPairedDevices invokes the callback once with a map whose connectionPair entry lists
        // the bonded devices' names.
        assertEquals(Collections.singletonList("Headset"), ((Map<?, ?>) paired.getInvocations().get(0)[0]).get("connectionPair"));

        PromiseImpl nearby = new PromiseImpl();
        // getDevicesNearby starts discovery and leaves the promise open. Each ACTION_FOUND adds a
        // device, and ACTION_DISCOVERY_FINISHED resolves the promise with a JSON array of rssi,
        // name, address and the bond state's constant name.
        bluetooth.getDevicesNearby(nearby);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"rssi\":-61,\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\",\"bondState\":\"BOND_BONDED\"}]",
                nearby.getValue());

        // The adapter and connection broadcasts sent after this call are expected back as
        // RNListeners events. STATE_OFF becomes enabled false, and STATE_CONNECTED becomes
        // connected true with the device's address.
        bluetooth.getConnectedDevices();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, ((Map<?, ?>) last(events(reactContext, "com.lorderen.RNListeners:bluetoothStateChanged"))).get("enabled"));
        Map<?, ?> connection = (Map<?, ?>) last(events(reactContext, "com.lorderen.RNListeners:bluetoothConnectionChanged"));
        assertEquals(true, connection.get("connected"));
        assertEquals("00:11:22:33:44:55", connection.get("address"));
    }

    @Test
    public void bluetoothNearbyAskedAgainWhileDiscoveringAndPairedWhileOff() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        RNBluetoothModule bluetooth = reactContext.getNativeModule(RNBluetoothModule.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setName("Headset");
        BluetoothDevice speaker = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(speaker).setName("Speaker");

        PromiseImpl first = new PromiseImpl();
        // The first discovery finds the headset; the second request below must start over rather
        // than reuse it.
        bluetooth.getDevicesNearby(first);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        shadowOf(Looper.getMainLooper()).idle();
        // asked again while the first discovery runs: that one is cancelled, which ends it
        PromiseImpl again = new PromiseImpl();
        bluetooth.getDevicesNearby(again);
        // This finish belongs to the cancelled first discovery, so the second promise must stay
        // unsettled until its own discovery ends.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isSettled());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -70));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the speaker, found during the second discovery, is in the answer, and with no bond
        // set it reports BOND_NONE.
        assertEquals("[{\"rssi\":-70,\"name\":\"Speaker\",\"address\":\"66:77:88:99:AA:BB\",\"bondState\":\"BOND_NONE\"}]",
                again.getValue());

        // With the adapter off, the callback is still invoked once, with an empty connectionPair
        // list.
        shadowOf(adapter).setEnabled(false);
        CallbackImpl paired = new CallbackImpl();
        bluetooth.getPairedDevices(paired);
        assertEquals(Collections.emptyList(), ((Map<?, ?>) paired.getInvocations().get(0)[0]).get("connectionPair"));
    }

    @Test
    public void permissionsAskedCheckedAndOpenedInSettings() {
        RNPermissionModule permissions = reactContext.getNativeModule(RNPermissionModule.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Usage access is allowed and overlay is refused through AppOps modes, not runtime grants;
        // the module is expected to read these two through AppOps.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        CallbackImpl asked = new CallbackImpl();
        // Fine location is already granted, so only READ_PHONE_STATE is requested from the
        // activity.
        permissions.askPermissions(array(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE), asked);
        assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // The denial goes through the activity's onRequestPermissionsResult. The callback then
        // receives the list of permissions still not granted.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList(Manifest.permission.READ_PHONE_STATE), asked.getInvocations().get(0)[0]);

        CallbackImpl usage = new CallbackImpl();
        // PACKAGE_USAGE_STATS answers true from the MODE_ALLOWED set above.
        permissions.hasPermission(Manifest.permission.PACKAGE_USAGE_STATS, usage);
        assertEquals(true, usage.getInvocations().get(0)[0]);
        // overlay denied (usage access allowed): its settings screen opens as a new task
        CallbackImpl overlay = new CallbackImpl();
        permissions.askOverlayPermission(overlay);
        // No callback is made while overlay is refused, and the settings intent is looked for on
        // the application's shadow, not the activity's.
        assertTrue(overlay.getInvocations().isEmpty());
        Intent overlaySettings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.getAction());
        assertTrue((overlaySettings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        appOps.setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once the mode is MODE_ALLOWED, the same call answers true at once.
        permissions.askOverlayPermission(overlay);
        assertEquals(true, overlay.getInvocations().get(0)[0]);

        // removePermissions opens the app's details settings from the activity, with a package:
        // URI built from the package name.
        permissions.removePermissions(array(Manifest.permission.ACCESS_FINE_LOCATION));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lorderen", settings.getDataString());
    }

    @Test
    public void unknownPermissionIsReportedMissing() {
        RNPermissionModule permissions = reactContext.getNativeModule(RNPermissionModule.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        CallbackImpl checked = new CallbackImpl();
        // A permission name the platform does not define is reported as not granted, so only it is
        // listed as missing. hasPermission answers false for it.
        permissions.checkPermissions(array(Manifest.permission.ACCESS_FINE_LOCATION, "com.lorderen.permission.UNKNOWN"), checked);
        assertEquals(Collections.singletonList("com.lorderen.permission.UNKNOWN"), checked.getInvocations().get(0)[0]);
        CallbackImpl has = new CallbackImpl();
        permissions.hasPermission("com.lorderen.permission.UNKNOWN", has);
        assertEquals(false, has.getInvocations().get(0)[0]);
    }

    @Test
    public void signalFrequencyRssiAndRsrpAfterThePermissionAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With network type LTE, getFrequencyValue is expected to answer 4G.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build()));
        RNSignalModule signal = reactContext.getNativeModule(RNSignalModule.class);

        CallbackImpl frequency = new CallbackImpl();
        signal.getFrequencyValue(frequency);
        assertEquals("4G", frequency.getInvocations().get(0)[0]);

        CallbackImpl rssi = new CallbackImpl();
        signal.getRSSISignalValue(rssi);
        // The listener is taken from the activity's TelephonyManager, so the RSSI request listens
        // through the activity while one is attached. Two reports are sent; the callback must fire
        // once, with the GSM RSSI of -93, and a log line records the value.
        for (int report = 0; report < 2; report++) { // the first report answers, once
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getListener().onSignalStrengthsChanged(
                    SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                            CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build())).build());
        }
        assertEquals("inside signal strength -93", ((Map<?, ?>) last(events(reactContext, "com.lorderen.RNReactLogging:log"))).get("message"));
        assertEquals(1, rssi.getInvocations().size());
        assertEquals(-93, rssi.getInvocations().get(0)[0]);

        CallbackImpl rsrp = new CallbackImpl();
        // Without coarse location, getRSRPSignalValue asks the activity for ACCESS_COARSE_LOCATION
        // and keeps the callback pending.
        signal.getRSRPSignalValue(rsrp);
        assertTrue(rsrp.getInvocations().isEmpty()); // not until the permission answer
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The grant is made before the result is delivered, so the cell info can be read once the
        // answer arrives. The callback then gets the list of RSRP values, here the single LTE
        // cell's -97, and a log line shows it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Map<?, ?> line = (Map<?, ?>) last(events(reactContext, "com.lorderen.RNReactLogging:log"));
        assertEquals("CellInfoLte *********-97", line.get("message"));
        assertEquals(Collections.singletonList(-97), rsrp.getInvocations().get(0)[0]);
    }

    @Test
    public void signalValuesWithNoActivityAttached() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-97).build()).build()));
        RNSignalModule signal = reactContext.getNativeModule(RNSignalModule.class);
        // Destroying the activity leaves only the application context. With both permissions
        // granted up front, RSRP must answer at once instead of asking.
        controller.pause().stop().destroy(); // the app in the background

        CallbackImpl frequency = new CallbackImpl();
        signal.getFrequencyValue(frequency);
        assertEquals("4G", frequency.getInvocations().get(0)[0]);
        CallbackImpl rsrp = new CallbackImpl();
        signal.getRSRPSignalValue(rsrp);
        assertEquals(Collections.singletonList(-97), rsrp.getInvocations().get(0)[0]);
        CallbackImpl rssi = new CallbackImpl();
        signal.getRSSISignalValue(rssi);
        // With no activity attached, the listener is the one on the application's
        // TelephonyManager.
        shadowOf(telephony).getListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.<CellSignalStrength>singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-93).build())).build());
        assertEquals(-93, rssi.getInvocations().get(0)[0]);
    }

    @Test
    public void speedTestResolvesTheGuidAndTheSdkResult() throws Exception {
        // SpeedLoopback is started and Wi-Fi set before the module is taken. Each await below must
        // see the promise settle within the given milliseconds.
        SpeedLoopback.start();
        SpeedLoopback.wifi(app);
        RNSpeedTestModule speedTest = reactContext.getNativeModule(RNSpeedTestModule.class);
        // The guid must be SettingsStore's unique id, the same one the test result carries.
        String uniqueId = SettingsStore.getInstance(app).getUniqueId();

        PromiseImpl guid = new PromiseImpl();
        speedTest.getGuid(guid);
        assertTrue(SpeedLoopback.await(guid::isSettled, 5000));
        assertEquals(uniqueId, guid.getValue());

        PromiseImpl tested = new PromiseImpl();
        speedTest.startTesting(tested);
        assertTrue(SpeedLoopback.await(tested::isSettled, 60000));
        // The rejection text serves as the assertion message, so a failed run shows its reason.
        assertTrue(tested.getRejection(), tested.isResolved());
        // The resolved value is a JSON string holding guid and testResult. The result must echo a
        // download time of 2500 ms in its testOptions and report positive download and upload
        // speeds.
        JSONObject resolved = new JSONObject((String) tested.getValue());
        assertEquals(uniqueId, resolved.getString("guid"));
        JSONObject result = resolved.getJSONObject("testResult");
        assertEquals(2500, result.getJSONObject("testOptions").getInt("downloadTimeMs"));
        assertTrue(result.getDouble("downloadSpeed") > 0 && result.getDouble("uploadSpeed") > 0);
    }

    @Test
    public void speedTestRejectsWithTheGuidWhenNoServerIsListed() throws Exception {
        String base = SpeedLoopback.start();
        SpeedLoopback.wifi(app);
        // the server list is empty
        SettingsStore.getInstance(app).saveConfig(new Gson().fromJson("{\"checkInterval\":86400,\"settings\":{\"getServers\":{\"url\":\""
                + base + "/no-servers\",\"appIds\":[\"" + app.getPackageName() + "\"]}}}", Config.class));
        RNSpeedTestModule speedTest = reactContext.getNativeModule(RNSpeedTestModule.class);

        PromiseImpl tested = new PromiseImpl();
        speedTest.startTesting(tested);
        assertTrue(SpeedLoopback.await(tested::isSettled, 30000));
        assertFalse(tested.isResolved());
        // The rejection is a JSON string carrying the same guid and errMsg onFetchServerFailed.
        JSONObject error = new JSONObject(tested.getRejection());
        assertEquals(SettingsStore.getInstance(app).getUniqueId(), error.getString("guid"));
        assertEquals("onFetchServerFailed", error.getString("errMsg"));
    }

    @Test
    public void wakeLockHeldWhileDozingUntilReleased() {
        RNWakeLockModule wakeLock = reactContext.getNativeModule(RNWakeLockModule.class);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);

        PromiseImpl woken = new PromiseImpl();
        // wakeUp is called while the device reports idle mode; it must resolve true and leave the
        // newest wake lock held.
        wakeLock.wakeUp(woken);
        assertEquals(true, woken.getValue());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        PromiseImpl awake = new PromiseImpl();
        wakeLock.isWaken(awake);
        assertEquals(true, awake.getValue());

        PromiseImpl released = new PromiseImpl();
        // release resolves true after letting the held lock go, and isWaken then reads false.
        wakeLock.release(released);
        assertEquals(true, released.getValue());
        PromiseImpl asleep = new PromiseImpl();
        wakeLock.isWaken(asleep);
        assertEquals(false, asleep.getValue());
        PromiseImpl again = new PromiseImpl();
        wakeLock.release(again); // releasing a lock no longer held
        assertEquals(false, again.getValue());
    }
}
