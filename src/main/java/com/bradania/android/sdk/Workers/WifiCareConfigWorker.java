/*
 * Fetches this device's Wi-Fi care configuration, keyed by the device ID, stores it as JSON with a
 * fetch timestamp, and schedules the Wi-Fi care alarm. Missing permissions end as a success, so
 * WorkManager gives up. No Wi-Fi or a response other than 200 returns retry, so WorkManager tries
 * again later. Any exception during parsing or storage is swallowed and also counts as success.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.bradania.android.sdk.Helpers.CrashHandler;
import com.bradania.android.sdk.Helpers.HttpHelper;
import com.bradania.android.sdk.Public.Model.WifiCare.DeviceConfig;
import com.bradania.android.sdk.permissions.PermissionChecker;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.HashMap;

import okhttp3.Response;

public class WifiCareConfigWorker extends Worker {

    public WifiCareConfigWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        Context context = getApplicationContext();

        try {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context));
            if (!PermissionChecker.getInstance(context).hasWifiCarePermissions()) {
                Log.d("PROBE_SDK_LOG", "08 - permission denied! Please, contact us to get more information -> https://www.sdk-vendor.example");
                return Result.success();
            }
            if (!NetworkUtils.isWifiConnected(context)) {
                return Result.retry();
            }

            Gson gson = new Gson();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("customerDeviceID", NetworkUtils.getDeviceId(context));

            Response response = HttpHelper.getSync("https://wifiscan.sdk-vendor-api.example/Customer/GetWifiScanCustomerDeviceConfig", headers);
            // A null response and any non-200 code are both treated as retryable.
            if (response != null && response.code() == 200) {
                String dataString = response.body().string();
                DeviceConfig config = gson.fromJson(dataString, DeviceConfig.class);
                // Stamps the fetch time on the config before it is serialized and stored.
                config.setTimestamp(System.currentTimeMillis());
                SettingsStore.getInstance(context).setDeviceConfig(gson.toJson(config));
                AlarmWifiCareReceiver.scheduleAlarm(context);
            } else {
                return Result.retry();
            }


        } catch (Exception ignore) {
        }

        return Result.success();
    }

}
