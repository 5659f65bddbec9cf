/*
 * Uploads stored records from the local Room table and deletes each one once its upload succeeds.
 * doWork loads every row, drops rows older than 7 days, and sends each remaining row to the
 * uploader chosen by its name. "logPassive" rows are collected first and sent afterwards as JSON
 * arrays in batches. Rows whose upload fails stay in the table for the next run. The run stops
 * early when not on Wi-Fi unless the input data sets IS_FORCE_KEY, and it records the finish time
 * that AlarmReceiver compares against its one-hour interval.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Helpers.ConnectionIssueReporter;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterDao;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.network.ProbeSession;
import com.bradania.android.sdk.core.requests.SpeedTestRunner;
import com.bradania.android.sdk.udp.WifiSpeedTask;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.speedtest.CommandRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class performs the work of uploading all stored data from SQLite,
 * if the currently active network is Wi-Fi or the run is forced.
 * <p> This class extends the <code>Worker</code> class from the WorkManager library.
 *
 * @see Worker
 */
public class BackupWorker extends Worker {

    /**
     * Maximum number of passive measurements sent in one upload call.
     */
    private int batchSize = 100;

    /**
     * Create an instance of the worker class.
     *
     * @param context      The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     * @see Worker
     * @see WorkerParameters
     * @see ListenableWorker.Result
     */
    public BackupWorker(final Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Get all stored records through {@link CounterDao} and upload each one depending on
     * the {@link CounterRecord#name} field; records uploaded or older than 7 days are deleted.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "BW_started");
            DebugLogManager.getInstance().logEvent(getApplicationContext(), DebugLogManager.DebugEvent.BACKUP_WORKER_START);

            Data inputData = getInputData();
            // Without the force flag, a run started off Wi-Fi ends here and reports success, so
            // WorkManager does not retry it.
            boolean force = inputData.getBoolean("IS_FORCE_KEY", false);
            if (!force) {
                if (!NetworkUtils.isWifiConnected(getApplicationContext())) {
                    NetworkUtils.logFirebaseEvent(getApplicationContext(), "BW_wifi_not_connected2");
                    return Result.success();
                }
            }

            final CounterDao counterDao = AppDatabase.getInstance(getApplicationContext()).counterDao();

            List<CounterRecord> counters = null;
            // If loading all rows throws OutOfMemoryError, rows older than 7 days are deleted and
            // the load is retried. A second failure deletes rows older than 3 days and tries once
            // more. A third failure reaches the outer catch.
            try {// loading all rows can run out of memory when the table is large
                counters = counterDao.getAll();
            } catch (OutOfMemoryError e) {
                counterDao.deleteOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7));
                try {
                    counters = counterDao.getAll();
                } catch (OutOfMemoryError retryError) {
                    counterDao.deleteOlderThan(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3));
                    counters = counterDao.getAll();
                }
            }

            List<CounterRecord> passiveRecords = new ArrayList<>();

            for (CounterRecord record : counters) {
                // Rows named "logPassiveDebug" are never uploaded, aged out or deleted by this
                // loop.
                if (record.name.contentEquals("logPassiveDebug"))
                    continue;

                // A row stored 8 days ago is past the 7-day limit, so it is deleted here without
                // an upload. For logC, logS and logPassive rows, the matching clear counter is
                // bumped first.
                if (System.currentTimeMillis() - record.timestamp > TimeUnit.DAYS.toMillis(7)) {
                    DebugCounters.CounterType debugCounter = getClearType(record.name);
                    if (debugCounter != null) {
                        DebugLogManager.getInstance().updateCounter(getApplicationContext(), debugCounter);
                    }
                    counterDao.delete(record);
                    continue;
                }

                // Each name is compared against a different literal, so at most one upload branch
                // matches a row. When an upload returns false the row is kept and retried on a
                // later run.
                if (record.name.contentEquals("logA")) {
                    ProbeSession session = new ProbeSession(null);
                    boolean posted = session.postLog(getApplicationContext(), record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                if (record.name.contentEquals("logConnectionIssue")) {
                    ConnectionIssueReporter reporter = new ConnectionIssueReporter(getApplicationContext());
                    boolean posted = reporter.sendJsonWithRetry(record.data, 0);
                    if (posted)
                        counterDao.delete(record);
                }

                if (record.name.contentEquals("logC")) {
                    boolean posted = CommandRunner.postLogString(getApplicationContext(), record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                if (record.name.contentEquals("logS")) {
                    boolean posted = SpeedTestRunner.sendLogFromDb(getApplicationContext(), record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                 if (record.name.contentEquals("logW")) {
                    boolean posted = WifiSpeedTask.sendRawLog(getApplicationContext(), record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                if (record.name.contentEquals("postResult")) {
                    boolean posted = CommandRunner.postRemoteTestData(getApplicationContext(), record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                // Passive rows are only collected here. They are uploaded and deleted in the batch
                // loop after this loop.
                if (record.name.contentEquals("logPassive")) {
                    passiveRecords.add(record);
                }

                if (record.name.contentEquals("wifiCare")) {
                    boolean posted = WifiCareWorker.postResult(record.data);
                    if (posted)
                        counterDao.delete(record);
                }

                if (record.name.contentEquals("logSdkDebug")) {
                    if (System.currentTimeMillis() - record.timestamp > TimeUnit.DAYS.toMillis(7)) {
                        counterDao.delete(record);
                        continue;
                    }
                    boolean posted = DebugLogManager.sendDebugLog(record.data);
                    if (posted)
                        counterDao.delete(record);
                }
            }

            if (!passiveRecords.isEmpty()) {
                JSONArray arrayOfPassiveMeasurements = new JSONArray();
                List<CounterRecord> sentPassives = new ArrayList<>();

                // A row whose data does not parse as a JSON object is left out of the batch and
                // out of sentPassives, so it stays in the table.
                for (int i = 0; i < passiveRecords.size(); i++) {
                    try {
                        arrayOfPassiveMeasurements.put(new JSONObject(passiveRecords.get(i).data));
                        sentPassives.add(passiveRecords.get(i));
                    } catch (JSONException e) { /* ignored */
                    }

                    // With 250 passive rows, uploads happen at i = 99, 199 and 249, sending 100,
                    // 100 and 50 items. The last batch can be smaller, or even empty if all of its
                    // rows failed to parse.
                    if ((i + 1) % batchSize == 0 || i == passiveRecords.size() - 1) {//every 100 items or last iteration
                        boolean posted = PassiveWorker.uploadPassiveLog(getApplicationContext(),
                                arrayOfPassiveMeasurements.toString());

                        if (posted) {
                            // Only the rows that went into this batch are deleted. A "BW_SENT_PM"
                            // state broadcast is then sent for each successful batch.
                            counterDao.delete(sentPassives.toArray(new CounterRecord[sentPassives.size()]));

                            Bundle bundle = new Bundle();
                            bundle.putString("state", "BW_SENT_PM");
                            NetworkUtils.sendStateBroadcast(getApplicationContext(), bundle);
                        }

                        // The batch is reset whether or not the upload succeeded. Rows from a
                        // failed batch remain stored and are not resent in this run.
                        sentPassives.clear();
                        arrayOfPassiveMeasurements = new JSONArray();
                    }
                }
            } else {
                NetworkUtils.logFirebaseEvent(getApplicationContext(), "BW_empty_passive_list");
            }
            // This is reached only when the whole run completes. If anything is thrown earlier,
            // the last backup time stays unchanged, so the next alarm sees the backup as still
            // due.
            SettingsStore.getInstance(getApplicationContext()).setLastBackupTime(System.currentTimeMillis());
            NetworkUtils.logFirebaseEvent(getApplicationContext(), "BW_finished");
        } catch (Throwable e) { }
        // Success is returned even after a caught Throwable, so WorkManager never schedules a
        // retry of this request.
        return Result.success();
    }

    /**
     * Maps a record name to the debug counter that tracks age-based deletions. Names other than
     * logC, logS and logPassive give null, and no counter is updated for them.
     */
    private DebugCounters.CounterType getClearType(String name) {
        if (name.contentEquals("logC")) {
            return DebugCounters.CounterType.DB_CLEAR_LOG_C;
        } else if (name.contentEquals("logS")) {
            return DebugCounters.CounterType.DB_CLEAR_LOG_S;
        } else if (name.contentEquals("logPassive")) {
            return DebugCounters.CounterType.DB_CLEAR_LOG_PM;
        } else {
            return null;
        }
    }
}
