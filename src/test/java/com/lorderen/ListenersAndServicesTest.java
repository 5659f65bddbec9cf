/*
 * Drives the app's broadcast receivers, network callback, push service, restart service and media
 * job under Robolectric, and checks what each emits to the React context, writes to the settings
 * preferences or schedules. Most tests first call start, which brings up MainActivity and its
 * React context so the receivers it registers exist. send then broadcasts and idles the main
 * looper so delivery finishes before the assertions run. Emitted events are read back by name
 * through events, and stored values through settings. The media job test fakes the SDK level and
 * MediaStore's provider, and restores the level afterwards.
 */
package com.lorderen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.content.ClipData;
import android.net.Network;
import android.os.PersistableBundle;
import com.google.gson.Gson;
import com.lorderen.RNListeners.MediaContentJobService;
import org.robolectric.util.ReflectionHelpers;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.PowerManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lorderen.RNFCMessaging.FCMService;
import com.lorderen.RNFCMessaging.FCMessagingModule;
import com.lorderen.RNListeners.NfcListener;
import com.lorderen.RNListeners.SMSBroadcastReceiver;
import com.lorderen.Utils.Settings;
import com.lorderen.services.RestartService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's receivers, callbacks and services as Android delivers to them once the app has started,
 * seen through the events that reach the React context and what they store or schedule.
 */
@RunWith(RobolectricTestRunner.class)
public class ListenersAndServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity through create, start and resume and returns its React context; the
     * tests inspect that context's emitted events and rely on the receivers registered during
     * startup.
     */
    private ReactContext start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get().getReactContext();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so idling it runs every pending receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps emission order, so a test compares the whole sequence and also proves that dropped
     * inputs added nothing.
     */
    private static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        for (ReactContext.Event event : context.getEmittedEvents()) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }

    /**
     * A single-entry map equals any Map holding that same one entry, which is how expected event
     * payloads are compared.
     */
    private static Map<String, Object> map(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private SharedPreferences settings() {
        return app.getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void hotspotStatesReachReactAndAStateWithoutExtraIsDropped() {
        ReactContext react = start();
        // Four broadcasts are expected to yield two events, so one of the three numeric states and
        // the broadcast with no wifi_state extra emit nothing; the other two map to enabled true,
        // then false, in send order.
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 12));
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        send(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        assertEquals(List.of(map("enabled", true), map("enabled", false)),
                events(react, "com.lorderen.RNListeners:HotspotEvent"));
    }

    @Test
    public void nfcStateAndSupportReachReact() {
        ReactContext react = start();
        send(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON));
        // Only the STATE_ON broadcast may produce an nfcState event; the turning-off state emits
        // none.
        send(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_TURNING_OFF));
        assertEquals(List.of(map("state", true)), events(react, "com.lorderen.RNListeners:nfcState"));

        // Declaring the NFC feature makes isNfcSupported return true, and the call itself must
        // emit nfcSupported with supported true to the same context.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertTrue(new NfcListener(react).isNfcSupported());
        assertEquals(List.of(map("supported", true)), events(react, "com.lorderen.RNListeners:nfcSupported"));
    }

    @Test
    public void screenOnAndOffReachReact() {
        ReactContext react = start();
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(map("screenOn", false), map("screenOn", true)), events(react, "com.lorderen.RNListeners:screenOn"));
    }

    @Test
    public void retrievedSmsReachesReactOnceThenATimeoutAfterRegisteringAgain() {
        ReactContext react = start();
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 4711");
        // Robolectric hands a broadcast to a receiver registered with a permission when it is sent
        // with that permission, as Play services sends this one
        for (int i = 0; i < 2; i++) { // the receiver unregisters itself after the first
            app.sendBroadcast(sms, SmsRetriever.SEND_PERMISSION);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first delivery unregistered the receiver, so it is registered again by hand before
        // the timeout status is sent; a timeout is reported with body "timeout".
        new SMSBroadcastReceiver((com.facebook.react.bridge.ReactApplicationContext) react).register();
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT)), SmsRetriever.SEND_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(map("body", "<#> Your code is 4711"), map("body", "timeout")),
                events(react, "com.lorderen.RNListeners:smsReceived"));
    }

    @Test
    public void cellularCapabilitiesWithoutNotRoamingReportRoaming() {
        ReactContext react = start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities roaming = ShadowNetworkCapabilities.newInstance();
        shadowOf(roaming).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkCapabilities home = ShadowNetworkCapabilities.newInstance();
        shadowOf(home).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(home).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Every registered callback gets three changes: cellular without NOT_ROAMING must report
        // true, cellular with it false, and Wi-Fi nothing; the two-value list also means only one
        // callback emits roamingChanged.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), roaming);
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), home);
            callback.onCapabilitiesChanged(ShadowNetwork.newInstance(2), wifi);
        }
        assertEquals(List.of(true, false), events(react, "com.lorderen.RNListeners:roamingChanged"));
    }

    @Test
    public void referrerIsStoredFromTheInstallBroadcastTheStoreApiOrAsUnsupported() throws Exception {
        // The store's referrer is set before start, so startup reads it through
        // InstallReferrerClient and stores it under KEY_REFERRER_CODE.
        InstallReferrerClient.setStoreReferrer(app, "utm_source=store");
        start();
        assertEquals("utm_source=store", settings().getString(Settings.KEY_REFERRER_CODE, null));

        // A broadcast referrer replaces the stored one, and the next broadcast, which has no
        // referrer extra, must leave it unchanged.
        send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=broadcast"));
        send(new Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("utm_source=broadcast", settings().getString(Settings.KEY_REFERRER_CODE, null));

        assertFalse(settings().getBoolean(Settings.KEY_REFERRER_UNSUPPORTED, false));
        // With the store reporting no referrer support, a fresh start must set
        // KEY_REFERRER_UNSUPPORTED; the flag is polled every 20 ms for up to 5 seconds because it
        // may be written after start returns.
        InstallReferrerClient.setStoreSupportsReferrer(app, false);
        start();
        for (long end = System.currentTimeMillis() + 5000; !settings().getBoolean(Settings.KEY_REFERRER_UNSUPPORTED, false)
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertTrue(settings().getBoolean(Settings.KEY_REFERRER_UNSUPPORTED, false));
    }

    @Test
    public void referrerBroadcastBeforeAnyActivityIsStored() {
        MainActivity.instance = null; // no activity has started in this process
        // With no activity running, the broadcast alone must store the referrer by the time send
        // returns.
        send(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=early"));
        assertEquals("utm_source=early", settings().getString(Settings.KEY_REFERRER_CODE, null));
    }

    @Test
    public void pushMessageThatWakesTheAppReachesReactOnceReactHasStarted() throws Exception {
        // Firebase's default app must exist before FCMService handles a message, and Robolectric
        // creates none of the manifest's providers.
        StartAppTest.createFirebaseInitProvider();
        FCMService service = Robolectric.setupService(FCMService.class);
        // The message is handled on its own thread while this thread idles the main looper every
        // 20 ms for up to 10 seconds; work the push posts to the main thread would otherwise never
        // run, and afterwards the React host must have a current context.
        Thread push = new Thread(() -> service.onMessageReceived(new RemoteMessage("sender-5", Map.of("title", "Woken", "body", "Up"), null)));
        push.start();
        for (long end = System.currentTimeMillis() + 10000; push.isAlive() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle(); // the main thread runs what the push leaves for it
            Thread.sleep(20);
        }
        ReactContext react = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        assertNotNull(react);
        assertEquals(List.of(Map.of("title", "Woken", "body", "Up", "from", "sender-5")),
                events(react, "com.lorderen.RNFCMessaging:messageReceived"));
    }

    @Test
    public void pushMessagesAndTokensReachReactAndWakeupTakesTheWakeLock() throws Exception {
        StartAppTest.createFirebaseInitProvider();
        ReactContext react = start();
        FCMService service = Robolectric.setupService(FCMService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Data title");
        // The data's own from entry must be replaced by the sender, and the notification's title
        // and body must replace the data's title.
        data.put("from", "spoofed");
        service.onMessageReceived(new RemoteMessage("sender-1", data, new RemoteMessage.Notification("Hello", "World")));
        // A message whose only key is default carrying JSON must be reported with the title and
        // body from the JSON's a object.
        service.onMessageReceived(new RemoteMessage("sender-2",
                Map.of("default", "{\"a\":{\"title\":\"T\",\"body\":\"B\"},\"b\":null}"), null));
        // A title without a body must emit nothing, as the size check of 2 shows.
        service.onMessageReceived(new RemoteMessage("sender-3", Map.of("title", "no body"), null));
        List<Object> messages = events(react, "com.lorderen.RNFCMessaging:messageReceived");
        assertEquals(Map.of("title", "Hello", "body", "World", "from", "sender-1"), messages.get(0));
        assertEquals(Map.of("title", "T", "body", "B", "from", "sender-2"), messages.get(1));
        assertEquals(2, messages.size());

        ShadowPowerManager power = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE));
        // In device idle mode a wakeup message must take a wake lock that is still held after
        // onMessageReceived returns, and it is still emitted with its data and sender.
        power.setIsDeviceIdleMode(true);
        service.onMessageReceived(new RemoteMessage("sender-4", Map.of("type", "wakeup"), null));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(Map.of("type", "wakeup", "from", "sender-4"), events(react, "com.lorderen.RNFCMessaging:messageReceived").get(2));

        service.onNewToken("token-2");
        assertEquals(List.of("token-2"), events(react, "com.lorderen.RNFCMessaging:tokenRefreshed"));

        // the default Firebase app, made by the init provider as the app started, from the app's options
        PromiseImpl token = new PromiseImpl();
        // The promise resolves asynchronously, so the test waits up to 5 seconds, then expects the
        // token FirebaseInstanceId gives for the app's default sender ID under the FCM scope.
        react.getNativeModule(FCMessagingModule.class).getFCMToken(token);
        assertTrue(token.await(5000));
        assertEquals(FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_defaultSenderId), "FCM"), token.getValue());
        assertNotNull(token.getValue());
    }

    @Test
    public void restartServiceRunsInForegroundAndSchedulesMainActivityWhenItsTaskIsRemoved() {
        start();
        // One start command, with flags 0 and start ID 1; by then the service must be in the
        // foreground on the app's channel and must have scheduled no alarm.
        ServiceController<RestartService> controller = Robolectric.buildService(RestartService.class, new Intent()).create().startCommand(0, 1);
        RestartService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("Lorderen_notification_channel_id"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.peekNextScheduledAlarm());

        // The time taken before onTaskRemoved bounds the alarm, which must fire at least 1000 ms
        // after it.
        long before = System.currentTimeMillis();
        // Removing the task must record AppExit as the close reason, clear MainActivity.instance
        // and schedule an intent that starts MainActivity with NoDisplay true.
        service.onTaskRemoved(new Intent());
        assertEquals("AppExit", settings().getString(Settings.KEY_CLOSE_REASON, null));
        assertNull(MainActivity.instance);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 1000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("NoDisplay", false));
    }

    /** MediaStore's provider for the media job: one row for any item asked for. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single-column query gets the duration "3000"; any other gets size, height, width,
            // MIME type and name in that order, so the expected event matches only if the service
            // asks for its columns in that order; the type is video/mp4 when the path contains
            // video.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(projection.length == 1 ? new Object[]{"3000"}
                    : new Object[]{"2048", "480", "640", uri.getPath().contains("video") ? "video/mp4" : "image/jpeg", "VID_1.mp4"});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static JobParameters jobParameters(Uri[] uris, String[] authorities) {
        // JobParameters has no public constructor, so it is built by reflection with its full
        // argument list; only the triggered URIs and authorities vary, and null for both means
        // nothing triggered the job.
        return ReflectionHelpers.callConstructor(JobParameters.class, from(IBinder.class, null), from(String.class, null),
                from(int.class, 10010), from(PersistableBundle.class, new PersistableBundle()), from(Bundle.class, new Bundle()),
                from(ClipData.class, null), from(int.class, 0), from(boolean.class, false), from(boolean.class, false),
                from(boolean.class, false), from(Uri[].class, uris), from(String[].class, authorities), from(Network.class, null));
    }

    @Test
    public void mediaJobIsScheduledReportsANewVideoAndIsCancelled() {
        // the job runs on API 24 and 25 only: the app is told it runs on 25
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            mediaJob();
        } finally {
            // Restoring the real level in finally keeps the faked one from leaking into other
            // tests even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", RuntimeEnvironment.getApiLevel());
        }
    }

    private void mediaJob() {
        ReactContext react = start();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Starting the app must have scheduled the media job with four trigger content URIs.
        assertEquals(4, scheduler.getAllPendingJobs().get(0).getTriggerContentUris().length);

        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaContentJobService service = Robolectric.setupService(MediaContentJobService.class);
        scheduler.cancelAll(); // as the system drops a content-trigger job once it runs
        assertFalse(service.onStartJob(jobParameters(null, null))); // nothing triggered: done, and scheduled again
        // The untriggered run must leave exactly one pending job again.
        assertEquals(1, scheduler.getAllPendingJobs().size());
        // A triggered video URI must return true, emit one CameraEvent whose data is a JSON string
        // built from the provider's rows, finish the job and reschedule it.
        assertTrue(service.onStartJob(jobParameters(new Uri[]{Uri.parse("content://media/external/video/media/7")}, new String[]{"media"})));
        List<Object> events = events(react, "com.lorderen.RNListeners:CameraEvent");
        assertEquals(1, events.size());
        assertEquals(Map.of("name", "VID_1.mp4", "size", "2048", "height", "480", "width", "640", "type", "video/mp4",
                "duration", "3000"), new Gson().fromJson((String) events.get(0), Map.class));
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(1, scheduler.getAllPendingJobs().size());

        service.cancelJob();
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }
}
