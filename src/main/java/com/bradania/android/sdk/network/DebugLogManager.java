/*
 * Collects device and network state into debug log records and keeps running debug counters,
 * storing both in the app's Room database. logEvent checks on a background thread whether the
 * remote config holds a debug command for this device and app. If it does, buildLogJson takes a
 * JSON snapshot, which is compressed and inserted as a "logSdkDebug" counter record. updateCounter
 * and getCounters read and rewrite a Gson-serialized "debugCounters" record, and buildLogJson
 * embeds that record's summaries. The singleton lazily shares one Gson, one cached Config and one
 * database handle across these paths, while sendDebugLog posts a prepared payload and reports
 * whether the server answered 200.
 */
package com.bradania.android.sdk.network;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.EuRegionChecker;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.data.remoteconfig.DebugCmd;
import com.bradania.android.sdk.speedtest.CommandRunner;
import com.bradania.android.sdk.speedtest.SpeedTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

import org.json.JSONObject;

public class DebugLogManager {
    private static DebugLogManager instance = null;
    private Gson gson = null;
    /**
     * Loaded once by isDebugLogEnabled and then reused; buildLogJson reads its debug settings
     * directly, so it relies on that check having run first.
     */
    private Config config;
    /**
     * Fetched lazily from the first Context that needs it, whether that comes through logEvent,
     * updateCounter or getCounters.
     */
    private AppDatabase database = null;

    /**
     * Creates the singleton on the first call; the null test is repeated inside the class lock.
     */
    public static DebugLogManager getInstance() {
        if (instance == null) {
            synchronized (DebugLogManager.class) {
                if (instance == null) {
                    instance = new DebugLogManager();
                }
            }
        }

        return instance;
    }

    private DebugLogManager() {
        // empty
    }

    /**
     * Logs the event with no message, so the JSON has no "message" key.
     */
    public void logEvent(Context context, DebugEvent event) {
        logEvent(context, event, null);
    }

    /**
     * Returns at once when context is null; otherwise all work, including the check that debug
     * logging is enabled, runs on a new thread, so calls are not ordered.
     */
    public void logEvent(final Context context, final DebugEvent event, final String message) {
        if (context == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the thread, so the config load stays off the caller's thread; the
                // event is dropped when no debug command targets this device and app.
                if (!isDebugLogEnabled(context)) {
                    return;
                }
                if (database == null) {
                    database = AppDatabase.getInstance(context);
                }

                // Runs after isDebugLogEnabled has loaded config, which buildLogJson dereferences.
                String logData = buildLogJson(context, event, message);

                // always store logs in SDK
                String compressedData = com.bradania.android.sdk.speedtest.NetworkUtils.compressString(logData);
                // The record reuses the counter table under the name "logSdkDebug", with the
                // compressed JSON as its data and the write time as its timestamp.
                CounterRecord counterRecord = new CounterRecord();
                counterRecord.timestamp = System.currentTimeMillis();
                counterRecord.name = "logSdkDebug";
                counterRecord.data = compressedData;
                database.counterDao().insert(new CounterRecord[]{counterRecord});
            }
        }).start();
    }

    /**
     * Returns true only if some debug command in the remote config passes both the unique-id and
     * the app check for this context. A loaded config is cached, and a null load is retried on the
     * next call. Any exception gives false.
     */
    private boolean isDebugLogEnabled(Context context) {
        try {
            if (config == null) {
                config = ProbeHelper.loadConfig(context, null);
            }
            if (config != null &&
                    config.getSettings() != null &&
                    config.getSettings().getDebug() != null &&
                    config.getSettings().getDebug().getDebugCommands() != null
            ) {
                for (DebugCmd cmd : config.getSettings().getDebug().getDebugCommands()) {
                    if (cmd.matchesUniqueId(context) && cmd.isForThisApp(context)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {}

        return false;
    }

    /**
     * Gathers permissions, location state, identifiers, operators, counters, connectivity, memory
     * and battery into one JSON object. One try block covers everything, so the first exception
     * ends the work and only the keys already put are returned. All values are read before the
     * first put, so a failure while reading yields "{}". The method is synchronized on the
     * manager, as are updateCounter and getCounters.
     */
    private synchronized String buildLogJson(Context context, DebugEvent event, String message) {
        JSONObject deviceStateObj = new JSONObject();
        try {
            // True only when both fine and coarse location are granted.
            boolean fgPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

            // Left null below Android 10 (Q), which has no background-location permission; the
            // "bgLocationPerm" key is then skipped.
            Boolean bgPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    ? ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
                    : null;

            boolean locationEnabled = LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            String packageName = context.getApplicationContext().getPackageName();

            String uuid;
            // Needs the config checks from isDebugLogEnabled; without them this throws and
            // the JSON comes back empty.
            String gdprPolicy = config.getSettings().getDebug().getSendUniqueId();
            // A missing or empty setting falls back to "gdpr", and matching ignores case. For
            // example, "YES" sends the stored unique id, "no" sends "NONE", "gdpr" sends "NONE"
            // only in a restricted location, and any other value such as "maybe" sends "-".
            if (gdprPolicy == null || gdprPolicy.isEmpty()) {
                gdprPolicy = "gdpr";
            }
            gdprPolicy = gdprPolicy.toLowerCase();
            if (gdprPolicy.contentEquals("yes")) {
                uuid = SettingsStore.getInstance(context).getUniqueId();
            } else if (gdprPolicy.contentEquals("no")) {
                uuid = "NONE";
            } else if (gdprPolicy.contentEquals("gdpr")) {
                if (EuRegionChecker.isInRestrictedLocation(context)) {
                    uuid = "NONE";
                } else {
                    uuid = SettingsStore.getInstance(context).getUniqueId();
                }
            } else {
                uuid = "-";
            }

            // Manufacturer and model joined by '|'.
            String deviceInfo = Build.MANUFACTURER + "|" + Build.MODEL;
            String networkOperator = CommandRunner.getNetworkOperatorName(context);
            String simOperator = null;
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                simOperator = tm.getSimOperator();
            }

            // The three summary strings stay null if getCounters returns null.
            DebugCounters counters = getCounters(context);
            String sentCountersStr = null;
            String dbCountersStr = null;
            String dbClearCountersStr = null;
            if (counters != null) {
                sentCountersStr = counters.sentSummary();
                dbCountersStr = counters.dbLogSummary();
                dbClearCountersStr = counters.dbClearSummary();
            }

            Integer wifiLinkSpeed = SpeedTestRunner.getWifiLinkSpeed(context);
            Boolean isCharging = NetworkUtils.isCharging(context);
            boolean isWifi = NetworkUtils.isWifiConnected(context);
            List<CellInfo> cellInfos = CellRecord.getAllCellInfo(context);
            // The registered cell becomes the serving cell, and its radio technology names the
            // active connection unless Wi-Fi is connected.
            CellRecord primaryCellRecord = CellRecord.fromRegisteredCellInfo(cellInfos);
            CellRecord.fromCellInfoList(cellInfos);
            String cellType = NetworkUtils.getRadioTechnologyName(primaryCellRecord, context);

            String activeConnection = NetworkUtils.isWifiConnected(context) ? "WIFI" : cellType;

            // If the service is absent, memoryInfo keeps its default field values, which are still
            // written below.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (null != activityManager) {
                activityManager.getMemoryInfo(memoryInfo);
            }

            int batteryPercent = NetworkUtils.getBatteryLevel(context);

            // The fixed US locale keeps the digits and layout the same whatever the device locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);

            deviceStateObj.put("action", event);
            // The message is added only when it is non-empty.
            if (message != null && !message.isEmpty())
                deviceStateObj.put("message", message);

            deviceStateObj.put("deviceInfo", deviceInfo);
            deviceStateObj.put("buildId", Build.ID);
            deviceStateObj.put("batteryLevel", batteryPercent);
            // A fixed prefix, then '|', then the host app's version name.
            deviceStateObj.put("version", "4.2.115-t-3|" + CommandRunner.getAppVersionName(context));
            // API level and release joined by '|', for example "33|13".
            deviceStateObj.put("versionOS", String.valueOf(Build.VERSION.SDK_INT) + "|" + Build.VERSION.RELEASE);
            deviceStateObj.put("timestamp", System.currentTimeMillis());
            // Reads the clock again, so it can differ from "timestamp" by a few milliseconds.
            deviceStateObj.put("localDateTime", dateFormat.format(new Date(System.currentTimeMillis())));
            deviceStateObj.put("packageName", packageName);
            deviceStateObj.put("isRoaming", NetworkUtils.isRoaming(context));
            deviceStateObj.put("activeConnection", activeConnection);
            deviceStateObj.put("isCharging", isCharging);
            deviceStateObj.put("isConnectedWifi", isWifi);
            deviceStateObj.put("wifiLinkSpeedVal", wifiLinkSpeed);
            deviceStateObj.put("networkOperator", networkOperator);
            deviceStateObj.put("simOperator", simOperator);
            deviceStateObj.put("uniqueID", uuid);
            deviceStateObj.put("sentCountersStr", sentCountersStr);
            deviceStateObj.put("dbCountersStr", dbCountersStr);
            deviceStateObj.put("dbClearCountersStr", dbClearCountersStr);
            // The inner try keeps a failure here from skipping the permission, location and cell
            // keys that follow.
            try {
                deviceStateObj.put("totalMem", memoryInfo.totalMem); // total RAM
                deviceStateObj.put("availMem", memoryInfo.availMem); // available RAM
                deviceStateObj.put("lowMemory", memoryInfo.lowMemory); // are we running low of memory (below the threshold)
                deviceStateObj.put("threshold", memoryInfo.threshold); // at what point this method will return lowMemory = true
            } catch (Exception ignored) {}
            deviceStateObj.put("fgLocationPerm", fgPermission);
            if (bgPermission != null)
                deviceStateObj.put("bgLocationPerm", bgPermission);
            deviceStateObj.put("locationService", locationEnabled);
            // Added only when a registered cell was found.
            if (primaryCellRecord != null)
                deviceStateObj.put("servingCell", primaryCellRecord.toJsonCompact(true));
        } catch (Exception e) {
        }

        return deviceStateObj.toString();
    }

    /**
     * Posts the payload synchronously to a fixed endpoint and blocks the caller for the request.
     * Returns true only for HTTP 200; an exception or a null response gives false.
     */
    public static boolean sendDebugLog(String logData) {
        Response response = null;
        try {
            response = HttpHelper.postSync("https://debuglog.example/logDbg", logData);
        } catch (Exception e) {}

        return response != null && response.code() == 200;
    }

    /**
     * Adds one to the counter of the given type.
     */
    public synchronized void updateCounter(Context context, DebugCounters.CounterType type) {
        updateCounter(context, type, 1L);
    }

    /**
     * Does a read-modify-write of the stored counters. It loads them, or starts from a new
     * DebugCounters, adds count to the field chosen by type, then deletes and re-inserts the
     * record. For example, stored dbLogS 4 with type DB_LOG_S and count 3 saves dbLogS 7.
     * Synchronization serializes this with getCounters and buildLogJson on the singleton.
     * Exceptions are caught and ignored, so a failed update is silent.
     */
    public synchronized void updateCounter(Context context, DebugCounters.CounterType type, long count) {
        try {
            if (gson == null) {
                gson = new Gson();
            }
            if (database == null) {
                database = AppDatabase.getInstance(context);
            }
            CounterRecord counterRecord = database.counterDao().getDebugCounters();
            DebugCounters counters = new DebugCounters();
            if (counterRecord != null) {
                counters = gson.fromJson(counterRecord.data, DebugCounters.class);
            }

            switch (type) {
                case DB_LOG_S:
                    counters.setDbLogS(counters.getDbLogS() + count);
                    break;
                case DB_LOG_PM:
                    counters.setDbLogPM(counters.getDbLogPM() + count);
                    break;
                case DB_LOG_C:
                    counters.setDbLogC(counters.getDbLogC() + count);
                    break;
                case SENT_LOG_S:
                    counters.setSentLogS(counters.getSentLogS() + count);
                    break;
                case SENT_LOG_PM:
                    counters.setSentLogPM(counters.getSentLogPM() + count);
                    break;
                case SENT_LOG_C:
                    counters.setSentLogC(counters.getSentLogC() + count);
                    break;
                case DB_CLEAR_LOG_S:
                    counters.setDbClearLogS(counters.getDbClearLogS() + count);
                    break;
                case DB_CLEAR_LOG_C:
                    counters.setDbClearLogC(counters.getDbClearLogC() + count);
                    break;
                case DB_CLEAR_LOG_PM:
                    counters.setDbClearLogPM(counters.getDbClearLogPM() + count);
                    break;
            }
            CounterRecord countToSave = new CounterRecord();
            countToSave.timestamp = System.currentTimeMillis();
            countToSave.name = "debugCounters";
            countToSave.data = gson.toJson(counters);
            // The old counters are deleted first so the newly written totals replace them.
            database.counterDao().deleteDebugCounters();
            database.counterDao().insert(new CounterRecord[]{countToSave});
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the stored counters decoded with Gson, or a new DebugCounters when no record exists.
     * Unlike updateCounter, database errors reach the caller; inside buildLogJson its try catches
     * them.
     */
    public synchronized DebugCounters getCounters(Context context) {
        if (gson == null) {
            gson = new Gson();
        }
        if (database == null) {
            database = AppDatabase.getInstance(context);
        }
        CounterRecord counterRecord = database.counterDao().getDebugCounters();
        DebugCounters counters = new DebugCounters();
        if (counterRecord != null) {
            counters = gson.fromJson(counterRecord.data, DebugCounters.class);
        }

        return counters;
    }

    /**
     * Event names written as the "action" field of each log record.
     */
    public enum DebugEvent {
        REPORT_CONN_ISSUE_START,
        WIFI_UI_SPEED_TEST_START,
        INTERNET_UI_SPEED_TEST_START,
        ALARM_RECEIVER_START,
        BACKUP_WORKER_START,
        CONFIG_WORKER_START,
        PASSIVE_WORKER_START,
        PASSIVE_SERVICE_START,
        LOG_S_SENT_RESULT,
        LOG_S_SENT_RESULT_FROM_DB,
        LOG_C_SENT_RESULT,
        LOG_C_SENT_RESULT_FROM_DB,
        LOG_PM_SENT_RESULT_FROM_DB,
        LOG_W_SENT_RESULT,
        LOG_W_BACKUP_RESULT,
        LOG_C_BACKUP_RESULT,
        LOG_S_BACKUP_RESULT,
        LOG_PM_BACKUP_RESULT,
        PASSIVE_SERVICE_ON_DESTROY,
        FCM_CMD_RECEIVED,
        INIT_SDK,
        GEOFENCE_REQUEST_START_CONFIG_WORKER,
        GEOFENCE_ON_RECEIVE_EVENT
    }
}
