/*
 * Runs a background Wi-Fi check as a WorkManager job. It loads a per-device configuration from
 * cache, refreshing it when the cache is older than 12 hours or when the input "owner" is "USER",
 * and goes on only when the connected access point is in the configured list and enough time has
 * passed since the last run. It then scans nearby networks, starts a speed test whose callbacks on
 * this same object fill testResult and end a polling loop, and posts an encoded report, saving it
 * to the local database if the post fails. The static running flag, set under the class lock,
 * stops two workers from testing at once. Static helpers upload user settings and download the
 * configuration asynchronously, reporting numeric codes to optional listeners.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Public.IWifiCareDownloadUserSettings;
import com.bradania.android.sdk.Public.IWifiCareUploadUserSettings;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.Public.Model.WifiCare.Settings;
import com.bradania.android.sdk.Public.WifiSpeedTestError;
import com.bradania.android.sdk.Public.WifiSpeedTestListener;
import com.bradania.android.sdk.Public.WifiSpeedTestResult;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.udp.WifiSpeedTask;
import com.bradania.android.sdk.speedtest.CommandRunner;
import com.bradania.android.sdk.speedtest.ResultEncoder;
import com.bradania.android.sdk.network.DebugLogger;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own speed-test listener, so the test thread writes testResult and testFinished while
 * doWork polls them.
 */
public class WifiCareWorker extends Worker implements WifiSpeedTestListener {

    /**
     * Replaced by a fresh instance before the scan; the final report uses a separate local
     * instance that also writes null fields.
     */
    private Gson gson;
    /**
     * Stays null if the scan step throws, and the report then leaves out "wifiNetwork".
     */
    private JSONArray wifiScanResults = null;
    private WifiSpeedTestResult testResult = null;
    /**
     * Kept upper-cased so the configured BSSIDs can be compared without regard to case.
     */
    private String currentBssid = null;
    /**
     * Set by the finished, fatal-error and interrupted callbacks; the two-minute wait loop in
     * doWork stops as soon as it becomes true.
     */
    private boolean testFinished = false;

    // guards against two workers running the wifi test at the same time
    public static volatile boolean running = false;

    public WifiCareWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();

        try {
            // Replaces the process-wide default handler, so any thread without its own handler
            // reports through CrashHandler from this point on.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));

            // Check permissions
            if (!PermissionChecker.getInstance(context).isAllowed()) {
                Log.d("WIFI_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.vendor.example");
                // Returns success rather than failure, so WorkManager does not retry while
                // permission is missing.
                return Result.success();
            }
            DebugLogger.setUserId(NetworkUtils.getDeviceId(context));

            try {
                // Waits a random 10 to 1009 ms, so workers started at the same moment are spread
                // out before they check the running flag.
                Thread.sleep(new Random().nextInt(1000) + 10);
            } catch (Exception e) {}

            // Checking and setting the flag inside one class-level lock ensures that only one
            // worker wins; a second worker returns at once without clearing the flag, because
            // another run owns it.
            synchronized (WifiCareWorker.class) {
                if(running) {
                    return Result.success();
                }
                running = true;
            }
            reportStatus("Worker started");

            currentBssid = LocationHelper.getCurrentBssid(context);
            if (currentBssid == null) {
                reportStatus("ERROR: currBSSID == null");
                running = false;
                return Result.success();
            }
            // Upper-cased once here so that the loop at 182 only needs to upper-case each
            // configured entry.
            currentBssid = currentBssid.toUpperCase();

            gson = new Gson();
            DeviceConfig deviceConfig = null;

            reportStatus("currBSSID -> " + currentBssid);
            String owner = getInputData().getString("owner");
            if (owner == null) {
                // Any owner other than "USER", including a missing one, is handled as a scheduled
                // run.
                owner = "SDK";
            }


            boolean sync = false;
            // A "USER" run always fetches a fresh config and later skips the frequency check.
            if (owner.contentEquals("USER")) {
                sync = true;
            } else {
                // check config downloaded time, download it again if more than 12 hour
                String deviceConfigCached = SettingsStore.getInstance(context).getDeviceConfig();
                try {
                    // If nothing is cached, Gson returns null, getTimestamp then throws, and the
                    // catch leaves deviceConfig null; the run then ends at 146 after starting a
                    // background download.
                    deviceConfig = gson.fromJson(deviceConfigCached, DeviceConfig.class);
                    // 12 h is 43,200,000 ms; a config stamped 13 hours ago triggers a synchronous
                    // refresh here.
                    if (System.currentTimeMillis() - deviceConfig.getTimestamp() > 12 * 60 * 60 * 1000) {
                        sync = true;
                    }
                } catch (Exception e) {
                    deviceConfig = null;
                }
            }
            if (sync) {
                // get settings from server
                HashMap<String, String> params = new HashMap<>();
                params.put("customerDeviceID", NetworkUtils.getDeviceId(context));
                // Blocking call, which is acceptable because Worker.doWork runs on a background
                // thread.
                Response response = HttpHelper.getSync("https://wifiscan.api.example/Customer/GetWifiScanCustomerDeviceConfig", params);
                if (response != null && response.code() == 200) {
                    try {
                        String deviceConfigCustomer = response.body().string();
                        reportStatus("DEVICE_CONFIG -> " + deviceConfigCustomer);
                        // If parsing throws, any cached config loaded above is still used; a null
                        // parse result leads to the check at 146.
                        deviceConfig = gson.fromJson(deviceConfigCustomer, DeviceConfig.class);
                        try {
                            deviceConfig.setTimestamp(System.currentTimeMillis());
                            SettingsStore.getInstance(context).setDeviceConfig(gson.toJson(deviceConfig));
                        } catch (Exception e) {}
                    } catch (Exception e) {}
                } else {
                    reportStatus("ERROR: CUSTOMER_DEVICE_CONFIG == null || code != 200");
                    running = false;
                    // Only a failed config fetch asks WorkManager to retry; every other early exit
                    // reports success.
                    return Result.retry();
                }
            }

            if (deviceConfig == null) {
                reportStatus("ERROR: deviceConfig == null");
                // download settings for next run
                downloadSettings(context, null);

                running = false;
                return Result.success();
            }

            // if WifiScan == false, stop background test
            if (deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScan() != null && !deviceConfig.getSettings().getWifiCareScan()) {
                running = false;
                return Result.success();
            }

            // wifi scan frequency, default is 30 min
            long wifiFrequency = TimeUnit.MINUTES.toMillis(30);
            // A null, zero or negative frequency keeps the 30-minute default.
            if (deviceConfig.getSettings() != null && deviceConfig.getSettings().getWifiCareScanFrequency() != null && deviceConfig.getSettings().getWifiCareScanFrequency() > 0) {
                wifiFrequency = TimeUnit.MINUTES.toMillis(deviceConfig.getSettings().getWifiCareScanFrequency());
            }
            long lastTest = SettingsStore.getInstance(context).getLastWifiCareTest();
            // if less 80% of frequencyMinutes passed, stop
            if (!owner.contentEquals("USER") && System.currentTimeMillis() - wifiFrequency * 0.8 < lastTest) {
                running = false;
                return Result.success();
            }
            // Stamped before the BSSID checks, so even a run that then stops for a non-matching
            // access point delays the next scheduled attempt.
            SettingsStore.getInstance(context).setLastWifiCareTest(System.currentTimeMillis());

            if (deviceConfig.getBSSIDs() == null || deviceConfig.getBSSIDs().isEmpty()) {
                reportStatus("ERROR: BSSID list == null");
                running = false;
                return Result.success();
            }

            reportStatus("BSSID list -> " + Arrays.toString(deviceConfig.getBSSIDs().toArray()) + " | currBSSID -> " + currentBssid);
            boolean allowTest = false;
            for (String bssid : deviceConfig.getBSSIDs()) {
                // Null entries are skipped; the first case-insensitive match allows the test.
                if (bssid != null && bssid.toUpperCase().contentEquals(currentBssid)) {
                    allowTest = true;
                    break;
                }
            }

            // Testing
            if (!allowTest) {
                reportStatus("ERROR: allowTest == false");
                running = false;
                return Result.success();
            }

            // Scanning Wifi
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The scan result is not awaited by callback; the loop below simply waits about
                // five seconds in one-second steps and then reads whatever results are available.
                wifiManager.startScan();

                long nextTimeout = System.currentTimeMillis() + 5000;
                reportStatus("Scanning Wifi networks...");
                while (System.currentTimeMillis() < nextTimeout) {
                    NetworkUtils.sleep(1000);
                }
                gson = new Gson();
                wifiScanResults = new JSONArray();
                if (!wifiManager.getScanResults().isEmpty()) {
                    for (ScanResult scanResult : wifiManager.getScanResults()) {
                        // Each ScanResult is serialized by Gson and parsed back into a JSONObject
                        // to be appended to the array.
                        wifiScanResults.put(new JSONObject(gson.toJson(scanResult)));
                    }
                }
            } catch (Exception e) {
            }

            // run wiFi speed test
            reportStatus("Wifi Speed test in progress...");
            WifiSpeedTask task = new WifiSpeedTask();
            task.setListener(WifiCareWorker.this);
            task.start(getApplicationContext());
            // Waits at most 2 × 60 × 1000 = 120,000 ms, checking once per second whether a
            // terminal callback has fired.
            long nextTimeout = System.currentTimeMillis() + 2 * 60 * 1000;
            while (System.currentTimeMillis() < nextTimeout && !testFinished) {
                Thread.sleep(1000);
            }
        } catch (Exception e) {}

        // serializeNulls keeps null fields of the test result in the report as explicit nulls.
        Gson gson = new GsonBuilder().serializeNulls().create();
        JSONObject root = new JSONObject();
        try {
            root.put("osType", "android");
            root.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            root.put("deviceOS", Build.VERSION.RELEASE);
            root.put("appVersion", CommandRunner.getAppVersionName(context));
            if (wifiScanResults != null && wifiScanResults.length() > 0) {
                root.put("wifiNetwork", wifiScanResults);
            }
            if (testResult != null) {
                root.put("wifiTestResult", new JSONObject(gson.toJson(testResult)));
            }
        } catch (JSONException e) {}

        JSONObject body = new JSONObject();
        try {
            body.put("AppID", CommandRunner.getAppPackageName(context));
            body.put("UniqueID", NetworkUtils.getDeviceId(context));
            body.put("AppVersion", CommandRunner.getAppVersionName(context));
            // The full report goes in as one string field, passed through ResultEncoder before it
            // is sent.
            body.put("ResultJSON", ResultEncoder.encode(root.toString()));
        } catch (JSONException e) {}

        sendResult(getApplicationContext(), body.toString());
        running = false;
        return Result.success();
    }

    /**
     * Publishes the status under the key "status" as WorkManager progress, then blocks for one
     * second, so each call adds about a second to the run.
     */
    private void reportStatus(String status) {
        Data output = new Data.Builder()
                .putString("status", status)
                .build();
        setProgressAsync(output);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {}
    }

   /**
    * Reports 418 for null settings or context, 400 when no request field could be built, 417 on
    * network failure, 499 when reading the body fails, and otherwise the server's code and body.
    */
   public static void uploadSettings(final Context context, Settings settings, final IWifiCareUploadUserSettings listener) {
        if (settings == null || context == null) {
            if (listener != null) {
                listener.wifiCareUploadSettings(418, "settings == null || context == null");
            }
            return;
        }

        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("AppID", context.getPackageName());
            jsonRequest.put("AppVersion", CommandRunner.getAppVersionName(context));
            jsonRequest.put("CustomerDeviceID", NetworkUtils.getDeviceId(context));
            jsonRequest.put("Settings", new JSONObject(new Gson().toJson(settings)));
        } catch (Exception e) {}

        // Each put adds a field, so the request is empty only when the very first put failed; a
        // later failure still sends a partial request.
        if (jsonRequest.length() > 0) {

            HttpHelper.postAsync("https://wifiscan.api.example/Customer/UpdateWifiScanCustomerDeviceConfig", jsonRequest.toString(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        if (listener != null) {
                            listener.wifiCareUploadSettings(417, e.getMessage());
                        }
                    } catch (Exception ex) {}
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (listener != null) {
                            listener.wifiCareUploadSettings(response.code(), response.body().string());
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.wifiCareUploadSettings(499, e.getMessage());
                        }
                        // Returning here skips the refresh below when the body could not be read.
                        return;
                    }
                    try {
                        if (response.code() == 200) {
                            // After a successful upload the stored config is fetched again, which
                            // also refreshes its timestamp.
                            downloadSettings(context, null);
                        }
                    } catch (Exception e) {}
                }
            });
        } else {
            if (listener != null) {
                listener.wifiCareUploadSettings(400, "Prepared JSON is empty");
            }
        }
    }

    /**
     * Listener codes: 0 on network failure, 404 when the body's status is 404, 200 with settings
     * on success, otherwise the HTTP code, 1 for a null response, 2 when handling the response
     * throws, 3 when the request cannot be started.
     */
    public static void downloadSettings(final Context context, final IWifiCareDownloadUserSettings listener) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("customerDeviceID", NetworkUtils.getDeviceId(context));
            HttpHelper.getAsync("https://wifiscan.api.example/Customer/GetWifiScanCustomerDeviceConfig", params, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    try {
                        if (listener != null) {
                            listener.wifiCareDownloadSettings(null, 0);
                        }
                    } catch (Exception ex) {}
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        if (response != null && response.code() == 200) {
                            Gson gson = new Gson();
                            DeviceConfig deviceConfig = gson.fromJson(response.body().string(), DeviceConfig.class);
                            // A 404 status inside a 200 response is treated as "no config":
                            // nothing is cached and no alarm is scheduled.
                            if (deviceConfig.getStatus() != null && deviceConfig.getStatus() == 404) {
                                if (listener != null) {
                                    listener.wifiCareDownloadSettings(null, 404);
                                }
                                return;
                            }
                            // Stamping the download time is what lets doWork apply its 12-hour
                            // freshness check to the cached copy.
                            deviceConfig.setTimestamp(System.currentTimeMillis());
                            SettingsStore.getInstance(context).setDeviceConfig(gson.toJson(deviceConfig));
                            // The alarm is scheduled only after a config has been stored
                            // successfully.
                            AlarmWifiCareReceiver.scheduleAlarm(context);
                            if (listener != null) {
                                listener.wifiCareDownloadSettings(deviceConfig.getSettings(), 200);
                            }
                        } else {
                            int code = 1;
                            if (response != null) {
                                code = response.code();
                            }
                            if (listener != null) {
                                listener.wifiCareDownloadSettings(null, code);
                            }
                        }
                    } catch (Exception e) {
                        if (listener != null) {
                            listener.wifiCareDownloadSettings(null, 2);
                        }
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.wifiCareDownloadSettings(null, 3);
            }
        }
    }

    /**
     * On a missing response or a non-200 code, the payload is kept as a CounterRecord named
     * "wifiCare" with the current time.
     */
    private void sendResult(Context context, String result) {
        Response response = null;
        try {
            response = HttpHelper.postSync("https://wifiscan.api.example/Users.svc/json/InsertWifiScanResults", result);
        } catch (Exception e) {}

        if (response == null || response.code() != 200) {
            try {
                reportStatus("ERROR: Sending result failed. BACKUP!");
                // BACKUP for later use
                CounterRecord counterRecord = new CounterRecord();
                counterRecord.timestamp = System.currentTimeMillis();
                counterRecord.name = "wifiCare";
                counterRecord.data = result;
                // Database errors are swallowed, so a failed backup loses the result without
                // notice.
                AppDatabase.getInstance(context).counterDao().insert(new CounterRecord[]{counterRecord});
            } catch (Exception e) {}
        } else {
            try {
                reportStatus("Sending result: response.code() == " + response.code());
            } catch (Exception e) {}
        }
    }

    /**
     * Sends to the same endpoint as sendResult and returns true only for a 200 response; unlike
     * sendResult it stores no copy and reports no progress.
     */
    public static boolean postResult(String result) {
        Response response = null;
        try {
            response = HttpHelper.postSync("https://wifiscan.api.example/Users.svc/json/InsertWifiScanResults", result);
        } catch (Exception e) {}
        return response != null && response.code() == 200;
    }

    /**
     * Callbacks before the end of the test are ignored; only the three terminal callbacks below
     * change state.
     */
    @Override
    public void onTestStarted() {
    }

    @Override
    public void onPingStarted() {
    }

    @Override
    public void onPingFinished(int ping) {
    }

    @Override
    public void onTestProgress(int progressPercent, double downloadRate, double uploadRate) {
    }

    @Override
    public void onTestFinished(WifiSpeedTestResult summary) {
        // Set before testFinished, so the polling loop in doWork sees the result once it stops
        // waiting.
        testResult = summary;
        testFinished = true;
    }

    @Override
    public void onTestWarning(WifiSpeedTestError warning) {
    }

    @Override
    public void onTestFatalError(WifiSpeedTestError error) {
        // Ends the wait without a result, so the report is sent without "wifiTestResult".
        testFinished = true;
    }

    @Override
    public void onTestInterrupted(WifiSpeedTestError warning) {
        // Ends the wait in the same way as a fatal error, leaving testResult null.
        testFinished = true;
    }
}
