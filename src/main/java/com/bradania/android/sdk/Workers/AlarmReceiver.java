package com.bradania.android.sdk.Workers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Helpers.BootReceiver;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.List;

/**
 * This class responds to the {@code com.bradania.android.action.ALARM} action of the <code>AlarmManager</code>.
 *
 * <p> This class retrieves the SDK settings by passing a command to a {@link ConfigWorker}
 * and starts the {@link BackupWorker} and {@link PassiveWorker} when they are due.</p>
 */
public class AlarmReceiver extends BroadcastReceiver {

    public AlarmReceiver() {
    }

    /**
     * The method may start one of the workers:
     * <p> {@link ConfigWorker} - if none is running and more than an hour has passed since the last configuration.</p>
     * <p> {@link PassiveWorker} - forced run if none is running and more than 50 minutes have passed since the last run.</p>
     * <p>{@link BackupWorker} - if more than an hour has passed since the last backup and the device is
     * connected to <i>Wi-Fi</i>.
     *
     * @param context the application context
     * @param intent  the arriving intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final Context appContext = context.getApplicationContext();

        NetworkUtils.logFirebaseEvent(appContext, "AR_start");

        DebugLogManager.getInstance().logEvent(appContext, DebugLogManager.DebugEvent.ALARM_RECEIVER_START);

        long lastConfigTime = SettingsStore.getInstance(appContext).getLastConfigTime();
        // Runs ConfigWorker only when neither the periodic nor the one-time tag is running and the
        // last config is more than 3600000 ms (one hour) old.
        boolean shouldCallConfig = !isWorkRunning(appContext, "CONFIG_COMMAND_WORKER") &&
                !isWorkRunning(appContext, "CONFIG_COMMAND_WORKER_ONE_TIME") &&
                System.currentTimeMillis() - lastConfigTime > 1000 * 60 * 60;

        if (shouldCallConfig) {
            // build a one time work request
            OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                    .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                    .build();
            // clear works with tag
            WorkManager.getInstance(appContext).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
            // enqueue the new work
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "CONFIG_COMMAND_WORKER_ONE_TIME",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeRequest);
        }

        long lastBackupTime = SettingsStore.getInstance(appContext).getLastBackupTime();
        // The backup runs only after more than one hour and only on Wi-Fi; without Wi-Fi the
        // interval stays expired and the next alarm tries again.
        if (System.currentTimeMillis() - lastBackupTime > 1000 * 60 * 60) {
            if (!NetworkUtils.isWifiConnected(appContext)) {
                NetworkUtils.logFirebaseEvent(appContext, "BW_wifi_not_connected1");
            } else {
                NetworkUtils.logFirebaseEvent(appContext, "BW_req_start_from_alarm");
                // build a one time work request
                OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(BackupWorker.class)
                        .addTag("BackupWorker_ONE_TIME")
                        .build();
                // clear works with tag
                WorkManager.getInstance(appContext).cancelAllWorkByTag("BackupWorker_ONE_TIME");
                // enqueue the new work
                WorkManager.getInstance(appContext).enqueueUniqueWork(
                        "BackupWorker_ONE_TIME",
                        ExistingWorkPolicy.REPLACE,
                        oneTimeRequest);
            }
        } else {
            NetworkUtils.logFirebaseEvent(appContext, "BW_false_interval");
        }

        long lastPassiveTime = SettingsStore.getInstance(appContext).getLastPassiveTime();
        // The passive threshold is 50 minutes, shorter than the 60-minute alarm period, so a run
        // on each alarm is not skipped because of slight timing drift.
        boolean shouldCallPassive = !isWorkRunning(appContext, "PASSIVE_WORKER") &&
                !isWorkRunning(appContext, "PASSIVE_WORKER_ONE_TIME") &&
                System.currentTimeMillis() - lastPassiveTime > 1000 * 60 * 50;

        if (shouldCallPassive) {
            Data.Builder builder = new Data.Builder();
            // IS_FORCE_KEY marks this run as forced.
            builder.putBoolean("IS_FORCE_KEY", true);
            Data data = builder.build();
            NetworkUtils.logFirebaseEvent(appContext, "AR_start_PW");
            // build a one time work request
            OneTimeWorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(PassiveWorker.class)
                    .setInputData(data)
                    .addTag("PASSIVE_WORKER_ONE_TIME")
                    .build();
            // clear works with tag
            WorkManager.getInstance(appContext).cancelAllWorkByTag("PASSIVE_WORKER_ONE_TIME");
            // enqueue the new work
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "PASSIVE_WORKER_ONE_TIME",
                    ExistingWorkPolicy.REPLACE,
                    oneTimeRequest);
        }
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
     * Schedule an alarm to periodically run the {@link AlarmReceiver#onReceive(Context, Intent)}.
     * <p> This alarm notifies every 60 minutes (60 * 60 * 1000 milliseconds).</p>
     *
     * @param context the application context
     */
    public static void scheduleAlarm(Context context) {
        // canceling old alarm if it was set
        cancelAlarm(context);

        // The boot receiver is enabled so the alarm can be set up again after a reboot, since
        // alarms set with AlarmManager do not survive a device restart.
        enableBootReceiver(context);

        // 60 minutes (60 * 60 * 1000)
        final long alarmDelay = 1000 * 60 * 60;

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) {
            NetworkUtils.logFirebaseEvent(context, "AR_null_alarm");
            return;
        }

        try {
            PendingIntent alarmIntent = createAlarmIntent(context);
            // The first alarm fires one hour from now on the elapsed-realtime clock, then repeats
            // every hour and wakes the device.
            manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 60 * 1000, alarmDelay, alarmIntent);
        } catch (Exception e) {
            NetworkUtils.logFirebaseEvent(context, "AR_exception");
        }

        NetworkUtils.logFirebaseEvent(context, "AR_set_alarm");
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
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.bradania.android.action.ALARM");

        // Request code 0 and the fixed action give the same PendingIntent identity on every call,
        // so cancelAlarm matches the alarm set by scheduleAlarm.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    // reports whether any work listed for the tag is running
    public static boolean isWorkRunning(Context context, String tag) {
        try {
            // Blocks until WorkManager returns the list of work for this tag. Any exception,
            // including an interrupt, is reported as not running.
            List<WorkInfo> workInfos = WorkManager.getInstance(context).getWorkInfosByTag(tag).get();
            boolean running = false;
            for (WorkInfo workStatus : workInfos) {
                // Any running WorkInfo in the list makes the result true; an empty list gives false.
                running = running || workStatus.getState() == WorkInfo.State.RUNNING;
            }
            return running;
        } catch (Exception e) {
            return false;
        }
    }
}
