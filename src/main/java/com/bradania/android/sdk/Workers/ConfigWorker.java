/*
 * Runs one configuration check in WorkManager, throttled to one every ten minutes unless the input
 * sets IS_FORCE_KEY, and only while the SDK is registered. A run records the check time, bumps the
 * attempt counter and starts a one-time PassiveWorker if none is running. It then launches a
 * network probe and a location probe on their own threads. doWork polls every five seconds for up
 * to five minutes until the location probe's completion callback sets finished or a precondition
 * sets failed. It then broadcasts the delay for the next check, which only happens when this run
 * queued the passive worker.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.GeofenceManager;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Services.ProbeFirebaseMessagingService;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.EventLogger;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

public class ConfigWorker extends Worker {

    /**
     * Set on the worker thread when setup throws or the location probe bails out on a
     * precondition. It ends the wait loop in doWork at its next check.
     */
    private volatile boolean failed = false;
    /**
     * Set by the ProbeHelper completion callback, which may run on the refresh thread. Volatile so
     * the polling loop in doWork sees it; the only flag that turns the result into success.
     */
    private volatile boolean finished = false;
    private ServiceConnection serviceConnection = null;
    private Messenger messenger = null;
    /**
     * True only once enqueuePassiveWorkerOnce has submitted its request. scheduleNextCheck returns
     * without broadcasting while it is false.
     */
    private boolean passiveQueued = false;

    public ConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        try {
            // Installs the handler as the process-wide default, so it also covers the probe
            // threads started below.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));

            boolean isForceStart = getInputData().getBoolean("IS_FORCE_KEY", false);

            if(!SettingsStore.getInstance(getApplicationContext()).isRegistered()) {
                Log.e("PROBE_SDK_LOG", "ConfigWorker:: UNREGISTERED!");
                return Result.success();
            }

            long lastCheck = SettingsStore.getInstance(getApplicationContext()).getLastConfigCheck();

            // 600000 ms is ten minutes. With the last check four minutes ago and no force flag,
            // the run ends as a success without touching any stored state.
            if(!isForceStart && System.currentTimeMillis() - lastCheck < 600000) {
                return Result.success();
            }

            DebugLogManager.getInstance().logEvent(getApplicationContext(), DebugLogManager.DebugEvent.CONFIG_WORKER_START);

            EventLogger.init(getApplicationContext());
            {
                Bundle b = new Bundle();
                b.putString("state", "CW_START");
                NetworkUtils.sendStateBroadcast(getApplicationContext(), b);
            }

            // The timestamp is written before any probe runs, so a failing run still blocks
            // unforced runs for the next ten minutes.
            SettingsStore.getInstance(getApplicationContext()).setLastConfigCheck(System.currentTimeMillis());

            int attempts = SettingsStore.getInstance(getApplicationContext()).getConfigAttempts();
            // Counts every run that passes the throttle; nothing here resets it.
            SettingsStore.getInstance(getApplicationContext()).setConfigAttempts(attempts+1);

            // Must precede the probes and the wait, because passiveQueued decides later whether
            // scheduleNextCheck broadcasts anything.
            enqueuePassiveWorkerOnce();
            runNetworkProbe();
            runLocationProbe();
        } catch (Exception ignore) {
            // Any exception during setup skips the wait loop entirely, so the run ends as a
            // failure after scheduleNextCheck.
            failed = true;
        }


        long startTime = System.currentTimeMillis();
        long endTime =  startTime + 5 * 60 * 1000; // 5 minutes

        try {
            // Exits on whichever comes first: five minutes elapsed, failed, or finished. The
            // five-second sleep means completion can be noticed up to five seconds late. The
            // network probe never sets either flag, so it has no effect on this wait.
            while (System.currentTimeMillis() < endTime && !failed && !finished) {
                Thread.sleep(5000);
            }
        } catch (Exception ignore) {}

        // Runs on every path past setup, including failure and timeout.
        scheduleNextCheck();

        // A timeout leaves finished false and so returns failure, the same as a failed
        // precondition.
        return finished ? Result.success() : Result.failure();

    }

    /**
     * Skips when AlarmReceiver reports work running under either passive tag. Otherwise it queues
     * a forced PassiveWorker with this worker's LOCATION_KEY string, so that worker bypasses its
     * own fifteen-minute throttle.
     */
    private void enqueuePassiveWorkerOnce() {
        if(!AlarmReceiver.isWorkRunning(getApplicationContext(), "PASSIVE_WORKER")
                && !AlarmReceiver.isWorkRunning(getApplicationContext(), "PASSIVE_WORKER_ONE_TIME")) {

            // Submit immediate start of passive worker
            try {
                String locationDataStringFromInput = getInputData().getString("LOCATION_KEY");

                Data data = new Data.Builder()
                        .putBoolean("IS_FORCE_KEY", true)
                        .putString("LOCATION_KEY", locationDataStringFromInput).build();

                OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                        .addTag("PASSIVE_WORKER_ONE_TIME")
                        .setInputData(data)
                        .build();

                // Cancels anything still tagged as the one-time passive request before REPLACE
                // installs the new unique work under the same name.
                WorkManager.getInstance(getApplicationContext()).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
                WorkManager
                        .getInstance(getApplicationContext())
                        .enqueueUniqueWork("PASSIVE_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, oneTimeWorkRequest);

                // Reached only when both WorkManager calls returned. An exception leaves the flag
                // false, and the empty catch swallows it.
                passiveQueued = true;

            } catch (Exception e) {
            }
        }
    }

    /**
     * Called when WorkManager stops this work, for example on cancellation. The next-check delay
     * is still broadcast.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        scheduleNextCheck();
    }

    /**
     * Chooses the delay for the next check. On Wi-Fi it is two minutes. Off Wi-Fi it loads the
     * config for the input location and compares mobile usage with the config's limit. With 150 MB
     * used against a 100 MB limit the delay is 60000 ms; at 80 MB it is 120000 ms. Any exception,
     * including a null config, sends nothing.
     */
    private void scheduleNextCheck() {
        try {
            if(!passiveQueued) {return;}

            if(!NetworkUtils.isWifiConnected(getApplicationContext())) {

                Location location = null;

                try {
                    // A missing, empty or malformed LOCATION_KEY leaves location null, which is
                    // then passed to loadConfig.
                    String locationDataStringFromInput = getInputData().getString("LOCATION_KEY");
                    if (locationDataStringFromInput != null && !locationDataStringFromInput.isEmpty()) {
                        Gson gson = new Gson();
                        LocationSnapshot locationSnapshot = gson.fromJson(locationDataStringFromInput, LocationSnapshot.class);
                        location = locationSnapshot.toLocation();
                    }
                } catch (Exception ignore) {}

                Config config = ProbeHelper.loadConfig(getApplicationContext(), location);

                if(SettingsStore.getInstance(getApplicationContext()).getMobileUsageMB() > config.getMaxMobileMB()) {
                    sendNextCheckDelay(60 * 1000);
                } else {
                    sendNextCheckDelay(2 * 60 * 1000);
                }

            } else {
                sendNextCheckDelay(2 * 60 * 1000);
            }
        } catch (Exception ignore) {}

    }

    /**
     * Broadcasts state PM_CLT with the delay in milliseconds under "lt". PassiveWorker's receiver
     * turns this into its session length in seconds and forwards it to the bound service.
     */
    private void sendNextCheckDelay(long delay) {
        Bundle b = new Bundle();
        b.putString("state", "PM_CLT");
        b.putLong("lt", delay);
        NetworkUtils.sendStateBroadcast(getApplicationContext(), b);
    }

    /**
     * Each failed precondition sets failed, so doWork stops waiting at its next poll instead of
     * running out the five minutes.
     */
    private void runLocationProbe() {
        if(!PermissionChecker.getInstance(getApplicationContext()).hasLocationPermissions()) {
            Log.d("PROBE_SDK_LOG", "03 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            failed = true;
            return;
        }
        // When the permission checker says the location setting is required, the probe runs only
        // on Wi-Fi.
        if(PermissionChecker.getInstance(getApplicationContext()).requiresLocationSetting()
                && !NetworkUtils.isWifiConnected(getApplicationContext())) {
            failed = true;
            return;
        }

        if(!SettingsStore.getInstance(getApplicationContext()).isCollectionEnabled()) {
            failed = true;
            return;
        }

        ProbeHelper helper = new ProbeHelper();
        // Completion of helper.refresh is the only way this worker ends with success.
        helper.setCallback(new ProbeHelper.ProbeCallback() {
            @Override
            public void onComplete() {
                finished = true;
            }
        });
        if(!NetworkUtils.isAlwaysEnabled(getApplicationContext())) {
            failed = true;
            return;
        }


        Location location = null;

        // Decodes the location snapshot passed in the input. On any parse error location stays
        // null, and both the geofence update and the refresh receive null.
        try {
            String locationDataStringFromInput = getInputData().getString("LOCATION_KEY");
            if (locationDataStringFromInput != null && !locationDataStringFromInput.isEmpty()) {
                Gson gson = new Gson();
                LocationSnapshot locationSnapshot = gson.fromJson(locationDataStringFromInput, LocationSnapshot.class);
                location = locationSnapshot.toLocation();
            }
        } catch (Exception ignore) {}

        GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext());
        geofenceManager.updateGeofences(location);

        Location finalLocation = location;
        // The refresh runs off the worker thread, so this method returns immediately and doWork's
        // polling loop waits for the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                helper.refresh(getApplicationContext(), finalLocation);
            }
        }).start();
    }

    /**
     * Runs entirely on a new thread and swallows all exceptions. It never sets failed or finished,
     * so its outcome does not change this worker's result. It has its own permission and setting
     * checks, which match the location probe's except that a failure only returns.
     */
    private void runNetworkProbe() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!PermissionChecker.getInstance(getApplicationContext()).hasNetworkPermissions()) {
                        Log.d("PROBE_SDK_LOG", "01 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                        return;
                    }
                    if (PermissionChecker.getInstance(getApplicationContext()).requiresLocationSetting()
                            && !NetworkUtils.isWifiConnected(getApplicationContext())) {
                        return;
                    }

                    if (!SettingsStore.getInstance(getApplicationContext()).isCollectionEnabled()) {
                        return;
                    }

                    if(!NetworkUtils.isAlwaysEnabled(getApplicationContext())) {
                        return;
                    }

                    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm == null) {
                        return;
                    }

                    String bssid;
                    Boolean isChanged;
                    SettingsStore settingsStore = SettingsStore.getInstance(getApplicationContext());

                    // Stores the active network's type name whenever it differs from the stored
                    // one. On MOBILE, the token is reported, flagged as changed, only on a
                    // transition into MOBILE. The probe then stops without the Wi-Fi steps.
                    String previousType = settingsStore.getLastNetworkType();
                    NetworkInfo currentType = cm.getActiveNetworkInfo();
                    if (currentType != null) {
                        String typeName = currentType.getTypeName();
                        if(!typeName.equals(previousType)) {
                            settingsStore.setLastNetworkType(typeName);
                        }
                        if (typeName.equals("MOBILE")) {
                            if (!typeName.equals(previousType))
                                ProbeFirebaseMessagingService.reportToken(getApplicationContext(), true, settingsStore.getRegisteredUserId(), settingsStore.getRegisteredToken());
                            return;
                        }
                    }

                    // Needs a connected Wi-Fi network as reported by the TYPE_WIFI lookup;
                    // otherwise nothing is reported.
                    NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo == null || !netInfo.isConnected()) {
                        return;
                    }

                    WifiInfo wifiInfo = NetworkUtils.getWifiInfo(getApplicationContext());
                    if (wifiInfo == null) {
                        return;
                    }

                    bssid = wifiInfo.getBSSID();
                    // Without a BSSID from WifiInfo, the gateway MAC address stands in as the
                    // network identifier. If both are null the probe stops.
                    if (bssid == null) {
                        bssid = NetworkUtils.getGatewayMacAddress(getApplicationContext());
                    }

                    if (bssid == null) {
                        return;
                    }

                    isChanged = !bssid.equals(settingsStore.getLastBssid());

                    // Once a day we should save probe anyway
                    if (!isChanged) {
                        // Whole minutes since the stored BSSID time; above 1440 (24 hours) an
                        // unchanged network counts as changed. For example, 1500 minutes forces a
                        // report flagged as changed.
                        long minutes = ((System.currentTimeMillis() - settingsStore.getLastBssidTime()) / 1000 / 60);
                        if (minutes > 1440) {
                            isChanged = true;
                        }
                    }

                    // Stores the current identifier on every pass, whether or not it changed.
                    settingsStore.setLastBssid(bssid);

                    // With push enabled the token is reported on every pass, with isChanged
                    // telling the callee whether the network changed or the day elapsed.
                    if (settingsStore.isPushEnabled() || isChanged) {
                        ProbeFirebaseMessagingService.reportToken(getApplicationContext(), isChanged, settingsStore.getRegisteredUserId(), settingsStore.getRegisteredToken());
                    }
                } catch (Exception ignore) {}
            }
        }).start();
    }

}
