/*
 * Runs a bound background service that, when the passive-work, restriction, settings and
 * location-permission checks pass, drives passive measurements on a shared
 * PassiveMeasurementThread for a bounded session. Location fixes arrive from LocationHelper
 * updates, cached fallbacks, client messages and a periodic monitor loop, and every fix goes
 * through one listener that stores it, updates IndoorDetector and restarts the measurement thread.
 * Broadcast receivers track Wi-Fi BSSID changes, active-test and Wi-Fi-speed-test flags and
 * transition samples, all held in static fields. A monitor thread enforces a charging-dependent
 * deadline and pings registered client Messengers once per minute. stopService tears all of this
 * down before stopSelf, and onDestroy then kills the process.
 */
package com.bradania.android.sdk.Services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.IndoorDetector;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Helpers.LocationTracker;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Workers.monitors.PassiveMeasurementThread;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.data.SignalSample;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.permissions.PermissionChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PassiveMeasurementsService extends Service {
    /**
     * Its IncomingHandler is built during field initialization with the no-argument Handler
     * constructor, so messages are handled on the looper of the thread that constructs the
     * service.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Each of these threads is interrupted and nulled in stopThreads; locationThread holds the
     * current fallback countdown that restartLocationTimer replaces.
     */
    Thread monitorThread = null;
    Thread locationThread = null;
    Thread fallbackThread = null;

    PassiveMeasurementThread mainHandlerThread = null;

    LocationHelper locationHelper = null;
    LocationHelper.LocationUpdateListener locationListener = null;
    /**
     * Holds the result of LocationHelper.requestLocation; the monitor loop retries that request on
     * each tick while this is false.
     */
    boolean locationRequested = false;

    BroadcastReceiver wifiStateReceiver = null;
    BroadcastReceiver activeTestReceiver = null;
    BroadcastReceiver stateReceiver = null;

    /**
     * Absolute deadlines in epoch milliseconds: stopTime applies while not charging and
     * forcedStopTime while charging. Because they are static and set only while null, the first
     * values computed in the process are kept until message 6 overrides them or onDestroy kills
     * the process.
     */
    private static Long stopTime;
    private static Long forcedStopTime;
    /**
     * 60 * 9 = 540 seconds, so the fallback session length is 540 000 ms, nine minutes from
     * onCreate.
     */
    private static int defaultLivingTime = 60 * 9;

    private static int primaryLivingTime = 60 * 9;
    public static int sampleLimit = 200;
    /**
     * Seconds the fallback countdown in restartLocationTimer sleeps before it tries the cached
     * location.
     */
    public static int locationWaitSeconds = 30;
    public static boolean enabled = true;

    /**
     * When null, requestDbLocation returns at once, so the monitor loop never requests an active
     * fix for staleness.
     */
    public static Integer locationMaxAgeSeconds = null;
    public static volatile String currentBssid = null;
    /**
     * Set and cleared by the active-test and state receivers from broadcast threads, hence
     * volatile.
     */
    public static volatile boolean activeTestRunning = false;
    public static volatile boolean wifiSpeedTestRunning = false;
    /**
     * Decides whether a missing location resets the measurement thread with code 1; updated by
     * LOCATION_REQUIRED_ACTION broadcasts.
     */
    public static boolean locationRequired = true;

    /**
     * Static and shared across service instances. The monitor thread iterates over it while the
     * handler adds to it, and stopService clears it, so it is a synchronized list and the
     * monitor thread holds its lock while iterating.
     */
    static List<Messenger> clientMessengers = Collections.synchronizedList(new ArrayList<Messenger>());

    /**
     * Three states: null means no client has registered yet, true means the next requestLocation
     * makes a one-shot active request, and false means that request was consumed or a fix already
     * arrived.
     */
    Boolean pendingForceStart = null;

    /**
     * Captured at the very start of onCreate; message 6 computes its new deadlines relative to
     * this value, not to the time the message arrives.
     */
    long serviceStartTime;
    Location lastLocation = null;
    /**
     * Latest transition sample taken from an "ARE" state broadcast; passed with lastLocation to
     * every indoor-probability update.
     */
    SignalSample lastTransitionSample = null;

    /**
     * Incremented once per monitor loop and sent to clients as arg1 of message 3, so it counts the
     * minutes the monitor has run.
     */
    int tickCounter = 0;

    @Override
    public void onCreate() {

        serviceStartTime = System.currentTimeMillis();
        super.onCreate();

        // Replaces the default uncaught-exception handler for every thread of the process, not
        // only this service's threads.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

        try {
            if (!PermissionChecker.getInstance(getApplicationContext()).isPassiveWorkEnabled()) {
                NetworkUtils.logFirebaseEvent(getApplicationContext(), "PW_do_work_disabled_feature");
                stopService();
                return;
            }
            if (PermissionChecker.getInstance(getApplicationContext()).isRestrictionEnabled() && !NetworkUtils.isRestrictionSatisfied(getApplicationContext())) {
                stopService();
                return;
            }

            if (!SettingsStore.getInstance(getApplicationContext()).isPassiveEnabled()) {
                stopService();
                return;
            }

            if (!LocationHelper.hasLocationPermission(getApplicationContext())) {
                stopService();
                return;
            }

            Config config = ProbeHelper.loadConfig(getApplicationContext(), null);
            if (config != null && config.getSettings() != null && config.getSettings().getPassiveMeasurement() != null) {
                if (stopTime == null) {
                    // The config value is multiplied by 1000, so it is treated as seconds; for
                    // example, 600 gives a stopTime ten minutes after now.
                    stopTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTime(getApplicationContext()) * 1000);
                }
                if (forcedStopTime == null) {
                    forcedStopTime = System.currentTimeMillis() + (config.getSettings().getPassiveMeasurement().getMaxWorkerSessionTimeInCharging(getApplicationContext()) * 1000);
                }
            }
        } catch (Exception e) {
        }

        // Covers a missing or incomplete config and any exception thrown above, so the monitor
        // loop never compares against a null deadline.
        if (stopTime == null) {
            stopTime = System.currentTimeMillis() + primaryLivingTime * 1000;
        }
        if (forcedStopTime == null) {
            forcedStopTime = System.currentTimeMillis() + defaultLivingTime * 1000;
        }

        Bundle dataBundle = new Bundle();
        dataBundle.putString("state", "PMS_STARTED");
        NetworkUtils.sendStateBroadcast(getApplicationContext(), dataBundle);

        DebugLogManager.getInstance().logEvent(getApplicationContext(), DebugLogManager.DebugEvent.PASSIVE_SERVICE_START);

        registerWifiStateReceiver();
        registerActiveTestReceiver();
        registerStateReceiver();

        startIndoorDetector();
        logLocationSources();
        startMonitorThread();

        startMainHandlerThread();
        startLocationUpdates();
        requestLocation(false);
    }

    /**
     * Exceptions from IndoorDetector registration are swallowed, so the service runs on without
     * transition updates.
     */
    private void startIndoorDetector() {
        try {
            IndoorDetector.getInstance().registerTransitions(getApplicationContext());
        } catch (Exception e) {
        }
    }

    /**
     * Only broadcasts with a non-null "state" extra are acted on. WST_STARTED and WST_FINISHED
     * toggle wifiSpeedTestRunning, and ARE replaces lastTransitionSample and recomputes the indoor
     * probability with the current lastLocation.
     */
    private void registerStateReceiver() {
        stateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                try {

                    if (intent != null) {
                        if (intent.getExtras() != null) {
                            String broadcastType = intent.getExtras().getString("state", null);

                            if (broadcastType != null) {

                                String bType = intent.getExtras().getString("state", "");

                                if (bType.contentEquals("WST_STARTED")) {
                                    wifiSpeedTestRunning = true;
                                } else if (bType.contentEquals("WST_FINISHED")) {
                                    wifiSpeedTestRunning = false;
                                } else if (bType.contentEquals("ARE")) {
                                    Bundle dataBundle = intent.getExtras();
                                    // Missing extras default to -1, so a partial broadcast still
                                    // yields a sample rather than an exception.
                                    lastTransitionSample = new SignalSample(dataBundle.getInt("at", -1), dataBundle.getInt("tt", -1), dataBundle.getLong("ertn", -1));
                                    IndoorDetector.getInstance().updateIndoorProbability(lastTransitionSample, lastLocation, getApplicationContext());
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                }
            }
        };

        registerAppReceiver(stateReceiver, new IntentFilter("com.bradania.android.sdk.STATE"));
    }

    /**
     * From API 33 the flag overload is used with RECEIVER_NOT_EXPORTED, so these app-internal
     * actions are accepted only from the app itself; older releases use the plain overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * This receiver has no try/catch, unlike the others, and the location branch calls
     * locationListener directly. With isLocation true it feeds a null location, which resets the
     * measurement thread when required, and re-arms the countdown. With false it feeds a bare
     * Location whose provider is "DEBUG" and whose coordinates are unset. That location is
     * non-null, so the listener stores it and starts measuring.
     */
    private void registerActiveTestReceiver() {
        activeTestReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null || intent.getAction() == null)
                    return;

                Bundle extras = intent.getExtras();

                if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                    activeTestRunning = true;

                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                    activeTestRunning = false;

                } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION")) {
                    if (extras != null) {
                        locationRequired = extras.getBoolean("isLocation", true);
                        if (locationRequired) {
                            locationListener.onLocation(null, false);
                            restartLocationTimer();
                        } else {
                            Location loc = new Location("DEBUG");
                            locationListener.onLocation(loc, false);
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        intentFilter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        registerAppReceiver(activeTestReceiver, intentFilter);
    }

    /**
     * Registered through plain registerReceiver, not registerAppReceiver, since
     * NETWORK_STATE_CHANGED_ACTION is a system broadcast. On each network change it recomputes the
     * indoor probability, records the BSSID and requests a cached location without forcing. If the
     * Wi-Fi info extra is missing, the exception is caught and both the BSSID update and the
     * location request are skipped.
     */
    private void registerWifiStateReceiver() {
        wifiStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                try {
                    IndoorDetector.getInstance().updateIndoorProbability(lastTransitionSample, lastLocation, getApplicationContext());

                    WifiInfo wInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    currentBssid = wInfo.getBSSID();

                    requestLocation(false);
                } catch (Exception e) {
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, filter);

        try {
            // Any failure to get the WifiManager or reconnect is ignored; receiver registration
            // has already happened.
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            wifi.reconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Logs events only. The alternative sources, a fresh LocationHelper fix and the cached
     * location, are probed only when permission is missing or location is disabled.
     * "PMServ_none_location" is logged when that is the case and neither source produced a
     * location.
     */
    private void logLocationSources() {
        boolean locPerm = LocationHelper.hasLocationPermission(getApplicationContext());
        boolean locEnabled = LocationHelper.isLocationEnabled(getApplicationContext());
        boolean locMls = false;
        boolean locDb = false;

        if (!locPerm || !locEnabled) {
            LocationHelper locationHelper = new LocationHelper(getApplicationContext());
            locMls = locationHelper.isValidLocation(locationHelper.getLocation());
            locDb = LocationHelper.getCachedLocation(getApplicationContext()) != null;
        }

        if (!locPerm) {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_disallowed_location_perm");
        }
        if (!locEnabled) {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_location_not_enabled");
        }
        if (locMls) {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_mls_location");
        }
        if (locDb) {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_db_location");
        }

        if ((!locPerm || !locEnabled) && !locMls && !locDb) {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_none_location");
        }
    }

    /**
     * The forced-start branch runs at most once per true value because it sets pendingForceStart
     * to false before returning. It skips the cached path entirely for that call. Otherwise a
     * worker thread delivers the cached location when one exists; only when none exists and force
     * is true does it fall through to the staleness check in requestDbLocation.
     */
    private void requestLocation(boolean force) {

        // A client asked for a forced start: request a fresh fix once
        if (pendingForceStart != null && pendingForceStart == true && locationListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new LocationTracker(getApplicationContext()).requestLocation(new LocationTracker.LocationResultListener() {
                        @Override
                        public void onLocationFound(Location l) {
                            if (locationListener != null)
                                locationListener.onLocation(l, true);
                        }
                    });
                }
            }).start();
            pendingForceStart = false;
            return;
        }

        if (locationThread == null || locationThread.getState() == Thread.State.TERMINATED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Location location = LocationHelper.getCachedLocation(getApplicationContext());

                    if (location != null && locationListener != null) {
                        NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_db_location_3");
                        locationListener.onLocation(location, false);
                    } else if (locationListener != null && force) {
                        requestDbLocation();
                    }
                }
            }).start();
        }
    }

    /**
     * Example: with locationMaxAgeSeconds = 600 and the last fix 11 minutes ago, 660 000 > 600
     * 000, so an active fix is requested. The timestamp is stamped right away, so later monitor
     * ticks do not request again until another 600 s pass without a new fix.
     */
    private void requestDbLocation() {

        if (locationMaxAgeSeconds == null)
            return;

        long lastLocationTime = SettingsStore.getInstance(getApplicationContext()).getLastLocationTime();
        if (System.currentTimeMillis() - lastLocationTime > locationMaxAgeSeconds * 1000 && locationListener != null) {
            new LocationTracker(getApplicationContext()).requestLocation(new LocationTracker.LocationResultListener() {
                @Override
                public void onLocationFound(Location l) {
                    if (locationListener != null)
                        locationListener.onLocation(l, true);
                }
            });
            SettingsStore.getInstance(getApplicationContext()).setLastLocationTime(System.currentTimeMillis());
        }
    }

    /**
     * Stamps the last-location time before any fix exists, so requestDbLocation measures staleness
     * from service start until the first real fix arrives.
     */
    private void startLocationUpdates() {
        SettingsStore.getInstance(getApplicationContext()).setLastLocationTime(System.currentTimeMillis());
        locationHelper = new LocationHelper(getApplicationContext());
        locationListener = new LocationHelper.LocationUpdateListener() {
            @Override
            public void onLocation(final Location location, boolean active) {
                if (location != null) {

                    SettingsStore.getInstance(getApplicationContext()).setLastLocationTime(System.currentTimeMillis());
                    lastLocation = location;
                    IndoorDetector.getInstance().updateIndoorProbability(lastTransitionSample, lastLocation, getApplicationContext());
                    NetworkUtils.logFirebaseEvent(getApplicationContext(), "PW_new_location");
                    if (active)
                        NetworkUtils.logFirebaseEvent(getApplicationContext(), "PW_new_location_active");

                    pendingForceStart = false;
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("state", "PMS_NL");
                    NetworkUtils.sendStateBroadcast(getApplicationContext(), dataBundle);
                    NetworkUtils.logFirebaseEvent(getApplicationContext(), "PW_new_location");
                    mainHandlerThread.setLocation(location);
                    mainHandlerThread.sendReset(2);
                    mainHandlerThread.sendStart();

                    restartLocationTimer();
                } else {
                    if (locationRequired)
                        mainHandlerThread.sendReset(1);
                }
            }
        };

        locationHelper.setListener(locationListener);
        locationRequested = locationHelper.requestLocation();
    }

    /**
     * Interrupting the previous countdown before creating a new one leaves only the latest one
     * able to deliver a fallback. An interrupted sleep exits with no action.
     */
    private void restartLocationTimer() {
        if (locationThread != null)
            locationThread.interrupt();

        // Falls back to the stored location when no fix arrives in time
        locationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With the default of 30 this sleeps 30 000 ms; the multiplication is done in
                    // int arithmetic.
                    Thread.sleep(locationWaitSeconds * 1000);

                    Location loc = LocationHelper.getCachedLocation(getApplicationContext());
                    if (loc != null && locationListener != null) {
                        NetworkUtils.logFirebaseEvent(getApplicationContext(), "PMServ_db_location_2");
                        locationListener.onLocation(loc, false);
                    } else if (locationRequired) {
                        mainHandlerThread.sendReset(1);
                    }

                } catch (InterruptedException e) {
                } catch (Exception e) {
                } finally {
                    if (fallbackThread != null)
                        fallbackThread.interrupt();
                }
            }
        });

        try {
            locationThread.start();
        } catch (Exception e) {
            if (locationThread != null) {
                locationThread.interrupt();
                locationThread = null;
            }
        }
    }

    /**
     * Polls isReady every 10 ms with no upper bound. Any exception, including one from start, ends
     * the wait silently and the service continues with the instance as it is.
     */
    private void startMainHandlerThread() {
        mainHandlerThread = PassiveMeasurementThread.getInstance();
        mainHandlerThread.setContext(getApplicationContext());

        try {
            mainHandlerThread.start();
            while (true) {
                if (mainHandlerThread.isReady()) {
                    break;
                }

                Thread.sleep(10);
            }
        } catch (Exception e) {
        }

        NetworkUtils.logFirebaseEvent(getApplicationContext(), "PW_start_MainHandlerThread");
    }

    /**
     * Each loop checks the deadline, sleeps 60 s, checks again with the charging state sampled
     * before the sleep, forces a location request, retries the location-update request and pings
     * clients. An interrupt ends it either at the flag check or during the sleep. Exceeding the
     * deadline calls finishAndStop from this thread, and that stop interrupts this same thread
     * before the loop breaks.
     */
    private void startMonitorThread() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {

                    if (Thread.interrupted()) {
                        break;
                    }

                    tickCounter++;

                    Boolean isCharging = NetworkUtils.isCharging(getApplicationContext());
                    boolean timeExceeded;

                    // A null charging result counts as not charging, so stopTime applies.
                    if (isCharging != null && isCharging) {
                        timeExceeded = System.currentTimeMillis() > forcedStopTime;
                    } else {
                        timeExceeded = System.currentTimeMillis() > stopTime;
                    }

                    if (timeExceeded) {
                        finishAndStop();
                        break;
                    }

                    try {
                        Thread.sleep(60000);
                    } catch (Exception e) {
                        break;
                    }

                    try {
                        boolean timeExceededAfterSleep;

                        if (isCharging != null && isCharging) {
                            timeExceededAfterSleep = System.currentTimeMillis() > forcedStopTime;
                        } else {
                            timeExceededAfterSleep = System.currentTimeMillis() > stopTime;
                        }

                        if (timeExceededAfterSleep) {
                            finishAndStop();
                            break;
                        }
                        requestLocation(true);

                        if (!locationRequested) {
                            locationRequested = locationHelper.requestLocation();
                        }
                    } catch (Exception e) {
                    }

                    synchronized (clientMessengers) {
                        // Iterating from the end lets remove(i) drop a client whose send failed
                        // with RemoteException without shifting the indices still to be visited.
                        for (int i = clientMessengers.size() - 1; i >= 0; i--) {
                            try {
                                try {
                                    clientMessengers.get(i).send(Message.obtain(null, 3, tickCounter, 0));
                                } catch (RemoteException e) {
                                    clientMessengers.remove(i);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        });

        monitorThread.start();
    }

    /**
     * Asks the measurement thread to finish its cycle and waits 3 s before tearing everything
     * down; if mainHandlerThread is null it stops at once.
     */
    private void finishAndStop() {
        try {
            if (mainHandlerThread != null) {
                mainHandlerThread.finishCycle();
                Thread.sleep(3000);
            }
        } catch (Exception e) {
        }

        stopService();
    }

    /**
     * Message codes 1, 2 and 4 to 6 are handled here; code 3 is only sent outward by the monitor
     * loop.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Client registration with optional start location
                case 1:
                    try {
                        String uniqueId = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");
                        // Bundle keys expected from the client: "uniqueID", "locationStr" as JSON
                        // for LocationSnapshot, and "isForceStart".
                        boolean isForceStart = ((Bundle) msg.obj).getBoolean("isForceStart", false);

                        if (locationStr != null && !locationStr.isEmpty()) {
                            Location location = null;
                            try {
                                // A location string that does not parse, or whose snapshot fails
                                // to convert, is ignored, and registration continues.
                                LocationSnapshot locationSnapshot = new Gson().fromJson(locationStr, LocationSnapshot.class);
                                location = locationSnapshot.toLocation();
                            } catch (Exception e) {
                            }
                            if (location != null && locationListener != null) {
                                locationListener.onLocation(location, false);
                            }
                        }

                        // Only the first registering client sets the force flag; later clients
                        // cannot turn it back on once it is false.
                        if (pendingForceStart == null) {
                            pendingForceStart = isForceStart;
                        }

                        if (mainHandlerThread != null)
                            mainHandlerThread.setUniqueId(uniqueId);
                    } catch (Exception e) {
                    }

                    try {
                        if (msg.replyTo != null)
                            clientMessengers.add(msg.replyTo);

                        for (Messenger m : clientMessengers) {
                        }
                    } catch (Exception e) {
                    }

                    break;

                // Client unregistration
                case 2:
                    // Removal is by equality with replyTo; a null or unknown replyTo leaves the
                    // list unchanged.
                    clientMessengers.remove(msg.replyTo);
                    break;

                // Ping reply
                case 4:
                    try {
                        // Replies with what 4, arg1 1 and arg2 1; a missing replyTo throws and is
                        // swallowed.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception e) {
                    }
                    break;

                // Ends the current measurement cycle without stopping the service or changing
                // deadlines.
                case 5:
                    if (mainHandlerThread != null)
                        mainHandlerThread.finishCycle();
                    break;

                // Overrides the service living time
                case 6:
                    // getLong returns 0 for a missing key, and that value, like a negative one, is
                    // ignored. Example: 300 000 sets both deadlines five minutes after onCreate,
                    // whether or not the device is charging.
                    long liveTime = ((Bundle) msg.obj).getLong("serviceLivingTime");
                    if (liveTime > 0) {
                        stopTime = serviceStartTime + liveTime;
                        forcedStopTime = serviceStartTime + liveTime;
                    }
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void quitMainHandlerThread() {
        if (mainHandlerThread != null)
            mainHandlerThread.quit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Stops all work when the app's task is removed, on the same path as a deadline stop.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopService();
    }

    /**
     * Releases all threads, receivers and clients when the system reports low memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        stopService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            DebugLogManager.getInstance().logEvent(getApplicationContext(), DebugLogManager.DebugEvent.PASSIVE_SERVICE_ON_DESTROY);
            // Kills the whole process after logging, which also resets every static field,
            // including the deadlines and client list.
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception e) {
        }
    }

    /**
     * Each unregister has its own try/catch so that one failure does not skip the rest. Clearing
     * currentBssid and the shared client list makes the static state reflect a stopped service.
     * stopSelf runs in a separate try, so it is reached even if teardown throws.
     */
    private void stopService() {
        try {
            currentBssid = null;
            quitMainHandlerThread();
            stopThreads();

            try {
                if (wifiStateReceiver != null)
                    unregisterReceiver(wifiStateReceiver);
            } catch (Exception e) {
            }

            try {
                if (activeTestReceiver != null)
                    unregisterReceiver(activeTestReceiver);
            } catch (Exception e) {
            }

            try {
                if (stateReceiver != null)
                    unregisterReceiver(stateReceiver);
            } catch (Exception e) {
            }

            try {
                IndoorDetector.getInstance().unregisterTransitions(getApplicationContext());
            } catch (Exception e) {
            }

            clientMessengers.clear();
        } catch (Exception e) {
        }

        try {
            stopSelf();
        } catch (Exception e) {
        }
    }

    /**
     * Stops location updates before interrupting the threads. Each thread field is nulled, so a
     * later restartLocationTimer or repeated stopService sees no thread to interrupt.
     */
    private void stopThreads() {
        if (locationHelper != null)
            locationHelper.stopUpdates();

        if (monitorThread != null) {
            monitorThread.interrupt();
            monitorThread = null;
        }

        if (fallbackThread != null) {
            fallbackThread.interrupt();
            fallbackThread = null;
        }

        if (locationThread != null) {
            locationThread.interrupt();
            locationThread = null;
        }
    }
}
