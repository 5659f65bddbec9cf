package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.GeofenceManager;
import com.bradania.android.sdk.Workers.AlarmReceiver;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appCtx = context.getApplicationContext();
        PermissionChecker checker = PermissionChecker.getInstance(appCtx);
        if (!checker.hasPermissions()) {
            Log.d("VENDOR_SDK_LOG", "03 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode());
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        Location geofenceLocation = geofencingEvent.getTriggeringLocation();
        GeofenceManager gm = new GeofenceManager(appCtx);
        boolean isTriggeredActiveGeofence = false;
        boolean isTriggeredBigGeofence = false;
        for (Geofence g : geofencingEvent.getTriggeringGeofences()) {
            if (g.getRequestId() == null) {
                continue;
            }

            if (g.getRequestId().equalsIgnoreCase("MainArea")) {
                isTriggeredActiveGeofence = true;
                continue;
            }

            if (g.getRequestId().equalsIgnoreCase("BigArea")) {
                isTriggeredBigGeofence = true;
            }
        }

        String transition = "???";
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = "EXIT";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transition = "DWELL";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = "ENTER";
        }

        String value = "transition:" + transition + "|isTriggeredActiveGeofence:" + isTriggeredActiveGeofence + "|isTriggeredBigGeofence:" + isTriggeredBigGeofence;
        DebugLogManager.getInstance().logEvent(appCtx, DebugLogManager.DebugEvent.GEOFENCE_ON_RECEIVE_EVENT, value);

        if (isTriggeredActiveGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                appendLocationHistory(appCtx, geofenceLocation);

                gm.updateGeofences(geofenceLocation);
                enqueueConfigWorker(appCtx, geofenceLocation, true);

                if (NetworkUtils.isProbeApiTestApp(appCtx)) {
                    SettingsStore.getInstance(appCtx).setGeofenceEventCount(SettingsStore.getInstance(appCtx).getGeofenceEventCount() + 1);
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                enqueueConfigWorker(appCtx, geofenceLocation, false);
                if (NetworkUtils.isProbeApiTestApp(appCtx)) {
                    SettingsStore.getInstance(appCtx).setGeofenceEventCount(SettingsStore.getInstance(appCtx).getGeofenceEventCount() + 1);
                }
            }
        }

        if (isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                gm.registerBigAreaGeofence(geofenceLocation);
            }
        }

        if (!isTriggeredActiveGeofence && isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                gm.updateGeofences(geofenceLocation);
                enqueueConfigWorker(appCtx, geofenceLocation, false);
            }
        }

        if (!gm.isWithinRadius(appCtx, geofenceLocation)) {
            gm.registerBigAreaGeofence(geofenceLocation);
        }
    }

    private void enqueueConfigWorker(Context ctx, Location l, boolean withForce) {
        Context appCtx = ctx.getApplicationContext();
        NetworkUtils.logFirebaseEvent(appCtx, "GBR_start");
        Gson gson = new Gson();
        String locString = null;
        if (l != null) {
            try {
                LocationSnapshot ls = LocationSnapshot.fromLocation(l);
                locString = gson.toJson(ls);
            } catch (Exception e) {
                // do nothing
            }
        }
        if ((!AlarmReceiver.isWorkRunning(appCtx, "CONFIG_COMMAND_WORKER")) &&
                (!AlarmReceiver.isWorkRunning(appCtx, "CONFIG_COMMAND_WORKER_ONE_TIME"))) {
            Data.Builder b = new Data.Builder().putBoolean("IS_FORCE_KEY", withForce);
            DebugLogManager.getInstance().logEvent(appCtx, DebugLogManager.DebugEvent.GEOFENCE_REQUEST_START_CONFIG_WORKER, "forceStart:"+withForce+"|isLocation:"+(locString != null && !locString.isEmpty()));

            if (locString != null && !locString.isEmpty()) {
                b.putString("LOCATION_KEY", locString);
            }

            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .setInputData(b.build())
                    .build();

            WorkManager.getInstance(appCtx).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
            WorkManager.getInstance(appCtx).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workRequest);
        }
    }

    private void appendLocationHistory(Context ctx, Location l) {
        LocationSnapshot ls = LocationSnapshot.fromLocation(l);
        SettingsStore store = SettingsStore.getInstance(ctx);
        String raw = store.getGeofenceHistory();
        JSONArray history = null;
        try {
            if (raw != null) {
                history = new JSONArray(raw);
            } else {
                history = new JSONArray();
            }
            history.put(new JSONObject(new Gson().toJson(ls)));
        } catch (Exception e) {
            // do nothing
        }

        if (history == null) {
            history = new JSONArray();
        }

        store.setGeofenceHistory(history.toString());
    }
}
