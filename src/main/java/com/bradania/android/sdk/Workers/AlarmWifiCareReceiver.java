package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.concurrent.TimeUnit;

/**
 * This class responds to the {@code com.bradania.android.action.ALARM_WIFI_CARE} action of the
 * <code>AlarmManager</code>.
 *
 * <p> This class starts a {@link WifiCareWorker}.</p>
 * */
public class AlarmWifiCareReceiver extends BroadcastReceiver {

    public AlarmWifiCareReceiver() { }

    /**
     * The method may start the worker:
     * <p> {@link WifiCareWorker} - if none is running and at least 10 seconds have passed since the last call.</p>
     *
     * @param context the application context
     * @param intent  the arriving intent
     * */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        try {
            DebugLogger.setUserId(NetworkUtils.getDeviceId(appContext));
        } catch (Exception e){}

        long lastScanTime = SettingsStore.getInstance(appContext).getLastWifiCareTime();
        // Broadcasts that arrive less than 10000 ms after the last handled one are dropped without
        // updating the stamp.
        if (System.currentTimeMillis() - lastScanTime < 1000 * 10) {
            return;
        }

        boolean shouldCallGetWifi = !AlarmReceiver.isWorkRunning(appContext, "WifiCareWorker") &&
                !AlarmReceiver.isWorkRunning(appContext, "WifiCareWorker_ONE_TIME") ;

        if (shouldCallGetWifi) {
            Data.Builder builder = new Data.Builder();
            builder.putString("owner", "SDK");
            Data data = builder.build();
            // build a one time work request
            OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(WifiCareWorker.class)
                    .addTag("WifiCareWorker_ONE_TIME")
                    .setInputData(data)
                    .build();
            // clear works with tag
            WorkManager.getInstance(appContext).cancelAllWorkByTag("WifiCareWorker_ONE_TIME");
            // enqueue the new work
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "WifiCareWorker_ONE_TIME",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeRequest);
        }

        // The time is stored even when no worker was enqueued, so a running worker also restarts
        // the 10-second window.
        SettingsStore.getInstance(appContext).setLastWifiCareTime(System.currentTimeMillis());
    }

    /**
     * Cancel the alarm.
     *
     * @param context the application context
     */
    public static void cancelAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;

        PendingIntent alarmIntent = createAlarmIntent(context);
        manager.cancel(alarmIntent);
    }

    /**
     * Schedule an alarm to periodically run the {@link AlarmWifiCareReceiver#onReceive(Context, Intent)}.
     * <p>The periodicity is read from the {@code SDK config file (settings).}</p>
     *
     * @param context the application context
     */
    public static void scheduleAlarm(Context context) {

        // Without the permission, no alarm is cancelled or scheduled, so an existing alarm stays
        // in place.
        if (!PermissionChecker.getInstance(context).isPermissionGranted()) {
            Log.d("BRADANIA_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
            return;
        }

        // canceling old alarm if it was set
        cancelAlarm(context);
        enableBootReceiver(context);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;

        DeviceConfig deviceConfig = null;
        try {
            String deviceConfigJson = SettingsStore.getInstance(context).getDeviceConfigJson();
            // Missing or malformed config JSON leaves deviceConfig null, and the defaults below
            // are used.
            deviceConfig = new Gson().fromJson(deviceConfigJson, DeviceConfig.class);
        } catch (Exception e) {}

        try {
            // The frequency is in minutes and defaults to 30; a configured 0 also falls back to
            // 30.
            long frequency = 30;
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScanFrequency() != null)
                frequency = deviceConfig.getSettings().getWifiCareScanFrequency().intValue();
            if (frequency == 0) frequency = 30;

            // When wifiCareScan is explicitly false, the period becomes 720 minutes (12 hours),
            // overriding any configured frequency.
            if (deviceConfig != null && deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScan() != null && !deviceConfig.getSettings().getWifiCareScan())
                frequency = 60 * 12;

            // For example, 30 minutes gives 1800000 ms, which is used both as the first delay and
            // as the repeat interval.
            long alarmDelay = TimeUnit.MINUTES.toMillis(frequency);
            PendingIntent alarmIntent = createAlarmIntent(context);

            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + alarmDelay,
                    alarmDelay,
                    alarmIntent);
        } catch (Exception e) { }
    }

    // enable BootReceiver
    private static void enableBootReceiver(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    // make a pending alarm intent
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context, AlarmWifiCareReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM_WIFI_CARE");
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
