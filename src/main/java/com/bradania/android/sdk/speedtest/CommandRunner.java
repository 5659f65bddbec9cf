/*
 * Gathers telephony, Wi-Fi and app facts through static helpers, and runs probe commands parsed
 * from a payload string. runCommand reads this app's byte counters around its whole body, turns
 * the payload's key=value pairs into a Bundle, then either loads a page through runPageLoad and
 * posts the result through post, keeping a database record when that fails, or queues a
 * WorkManager job. The class has no instance state; the only shared state is the static traffic
 * figure, which each runCommand call overwrites.
 */
package com.bradania.android.sdk.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Helpers.ProbeHelper;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.CounterRecord;
import com.bradania.android.sdk.Workers.AkamaiWorker;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.permissions.PermissionChecker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device and app facts for the SDK's reports, and the posting of backed-up command logs. Every
 * helper returns null (or an empty value) instead of throwing when the facts can't be read.
 */
public class CommandRunner {

    private static TelephonyManager telephony(Context context) {
        // The application context is used so the manager is not tied to a short-lived context;
        // callers handle a null or throwing manager.
        return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getAppPackageName(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            // versionName of this app's own package; "" if the package manager cannot find it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /** The data network type, e.g. "LTE", or "UNKNOWN". */
    public static String getNetworkTypeName(Context context) {
        try {
            // getDataNetworkType needs phone-state permission; a refused permission or a null
            // manager both end in the catch and give "UNKNOWN".
            switch (telephony(context).getDataNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
                case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
                case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
                case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
                case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
                case TelephonyManager.NETWORK_TYPE_NR: return "NR";
                // Types not listed, such as CDMA variants, also map to "UNKNOWN".
                default: return "UNKNOWN";
            }
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /** RSSI of the current Wi-Fi connection in dBm, or null without one. */
    public static String getWifiRssi(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // A network id of -1 means no Wi-Fi network is connected, so null is returned instead
            // of a meaningless RSSI.
            return info == null || info.getNetworkId() == -1 ? null : String.valueOf(info.getRssi());
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static GsmCellLocation getGsmCellLocation(Context context) {
        try {
            Object location = telephony(context).getCellLocation();
            // Anything other than a GSM location, including null, gives null.
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Level 0-4 and dBm of the serving cell, as "level|dBm", or null. */
    public static String getSignalStrength(Context context) {
        try {
            SignalStrength ss = telephony(context).getSignalStrength();
            if (ss == null) return null;
            List<CellSignalStrength> list = ss.getCellSignalStrengths();
            // With no per-cell strengths, dBm is Integer.MAX_VALUE, the value Android also uses
            // for unavailable; a level-3 cell at -95 dBm gives "3|-95".
            int dbm = list.isEmpty() ? Integer.MAX_VALUE : list.get(0).getDbm();
            return ss.getLevel() + "|" + dbm;
        } catch (Exception e) {
            return null;
        }
    }

    /** The registered (serving) cell's identity and signal, or an empty map. */
    public static HashMap<String, String> getRegisteredCellInfo(Context context) {
        for (CellInfo info : allCells(context)) {
            // Only the first registered cell in the list is returned, even if more than one is
            // registered.
            if (info.isRegistered()) return cellMap(info);
        }
        return new HashMap<>();
    }

    /** Every visible cell's map, by "type:id". */
    public static HashMap<String, HashMap<String, String>> getAllCellSignalMaps(Context context) {
        HashMap<String, HashMap<String, String>> result = new HashMap<>();
        for (CellInfo info : allCells(context)) {
            HashMap<String, String> map = cellMap(info);
            // Cells with equal type and id share one key, so a later one replaces an earlier one;
            // e.g. LTE neighbours whose CI is unavailable all report Integer.MAX_VALUE and
            // collapse into one entry.
            result.put(map.get("type") + ":" + map.get("id"), map);
        }
        return result;
    }

    private static List<CellInfo> allCells(Context context) {
        try {
            List<CellInfo> list = telephony(context).getAllCellInfo();
            // A null list is replaced by an empty one, so callers can always iterate.
            if (list != null) return list;
        } catch (Exception ignored) {
        }
        // Reached on a null list or on any exception, such as a missing location permission.
        return new ArrayList<>();
    }

    private static HashMap<String, String> cellMap(CellInfo info) {
        HashMap<String, String> map = new HashMap<>();
        if (info instanceof CellInfoLte) {
            CellIdentityLte id = ((CellInfoLte) info).getCellIdentity();
            map.put("type", "LTE");
            map.put("id", id.getCi() + "");
            map.put("tac", id.getTac() + "");
            map.put("pci", id.getPci() + "");
        } else if (info instanceof CellInfoWcdma) {
            CellIdentityWcdma id = ((CellInfoWcdma) info).getCellIdentity();
            map.put("type", "WCDMA");
            map.put("id", id.getCid() + "");
            map.put("lac", id.getLac() + "");
            map.put("psc", id.getPsc() + "");
        } else if (info instanceof CellInfoGsm) {
            CellIdentityGsm id = ((CellInfoGsm) info).getCellIdentity();
            map.put("type", "GSM");
            map.put("id", id.getCid() + "");
            map.put("lac", id.getLac() + "");
        } else {
            // Other cell kinds are labelled by their class name, with hashCode as the id, so they
            // still get a distinct map key.
            map.put("type", info.getClass().getSimpleName());
            map.put("id", info.hashCode() + "");
        }
        CellSignalStrength s = info.getCellSignalStrength();
        // Signal fields are added for every kind, including the fallback.
        map.put("dbm", s.getDbm() + "");
        map.put("level", s.getLevel() + "");
        map.put("registered", info.isRegistered() + "");
        return map;
    }

    /** Re-sends a backed-up command log ("logC") to the log server; true on HTTP 200. */
    public static boolean postLogString(Context context, String data) {
        // Same endpoint and body as postRemoteTestData; only the name differs.
        return post(context, data);
    }

    /** Re-sends backed-up remote test data ("postResult") to the log server; true on HTTP 200. */
    public static boolean postRemoteTestData(Context context, String data) {
        return post(context, data);
    }

    private static boolean post(Context context, String data) {
        HttpURLConnection connection = null;
        try {
            // The results URL comes first; the default server URL is used only when it is null.
            String base = ProbeHelper.getSendingResultsUrl(context);
            if (base == null) {
                base = PermissionChecker.getInstance(context).getServerUrl();
            }
            // Both kinds of backed-up data go to the same "/logs" path.
            connection = (HttpURLConnection) new URL(base + "/logs").openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Connect and read are each limited to 60 s, so one post can block for up to about two
            // minutes.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoOutput(true);
            // The stream is closed before the response code is read, which completes the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts; any other status or exception gives false, which the callers treat
            // as "keep the record".
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early false from the catch.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * MB of traffic (this app's, both directions) that the last runCommand moved.
     */
    public static float trafficUsedMb = 0;

    /**
     * Runs the command of a probe payload "PROBE|id=<id><CMD><name>|key=value|...|" (numbers and
     * true/false are passed as such): PAGELOAD loads the page "url" in a WebViewProbe and waits, at
     * most request.timeout seconds, for its Probe.PAGELOAD timings, which are logged (kept as a
     * "logC" record when that fails); TCP hands its keys to an AkamaiWorker. Returns the result
     * ("|RETRY" while roaming without runInRoaming), or null for an unknown command.
     */
    public static String runCommand(Context context, ProbeRequest request) {
        // TrafficStats counts per uid, so traffic of other apps is left out.
        int uid = android.os.Process.myUid();
        // Taken before the roaming check, so even an early "|RETRY" sets trafficUsedMb, to about
        // 0.
        long startBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
        try {
            if (!request.runInRoaming && NetworkUtils.isRoaming(context))
                return "|RETRY";
            // "<CMD>" is 5 characters, so the text after it is split on bars;
            // "PAGELOAD|url=x|n=5|" gives parts[0] "PAGELOAD", then "url=x" and "n=5", with the
            // trailing empty part dropped by split.
            String[] parts = request.payload.substring(request.payload.indexOf("<CMD>") + 5).split("\\|");
            Bundle args = new Bundle();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // Parts without "=" or starting with it are skipped.
                if (eq <= 0)
                    continue;
                String key = parts[i].substring(0, eq), value = parts[i].substring(eq + 1);
                // At most 9 digits always fits in an int; a 10-digit value is stored as a string
                // instead.
                if (value.matches("-?\\d{1,9}"))
                    args.putInt(key, Integer.parseInt(value));
                else if (value.equals("true") || value.equals("false"))
                    args.putBoolean(key, Boolean.parseBoolean(value));
                else
                    args.putString(key, value);
            }
            if (parts[0].contentEquals("PAGELOAD")) {
                // Blocks until the page reports or the timeout passes, so this must run off the
                // main thread.
                String result = request.payload + runPageLoad(context, new Intent().putExtras(args), request.timeout);
                if (!postLogString(context, result)) {
                    CounterRecord record = new CounterRecord();
                    record.timestamp = System.currentTimeMillis();
                    record.name = "logC";
                    record.data = result;
                    // The failed post is kept as a "logC" record with its time, for postLogString
                    // to send again later.
                    AppDatabase.getInstance(context).counterDao().insert(record);
                }
                // The result is returned whether or not the post succeeded.
                return result;
            }
            if (parts[0].contentEquals("TCP")) {
                Map<String, Object> values = new HashMap<>();
                for (String key : args.keySet())
                    values.put(key, args.get(key));
                // Bundle values are copied into a map because Data.Builder takes a map; the
                // integers, booleans and strings parsed above are all types it accepts.
                WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(AkamaiWorker.class)
                        .setInputData(new Data.Builder().putString("protocol", "TCP").putAll(values).build()).build());
                // Returns as soon as the job is queued, so the measured traffic ends here and
                // leaves out the worker's own run.
                return request.payload + "|queued";
            }
            // Unknown commands still pass through finally, so trafficUsedMb is updated for them
            // too.
            return null;
        } finally {
            long endBytes = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
            // Bytes to MB in binary units: 3,145,728 bytes gives 3.0.
            trafficUsedMb = (endBytes - startBytes) / 1024f / 1024f;
        }
    }

    /**
     * The Probe.PAGELOAD timings of one page load with the mean of its three fastest 100 ms traffic
     * intervals ("|speed=" Mbit/s), or "|ERROR=Timeout".
     */
    private static String runPageLoad(Context context, Intent intent, int timeoutSec) {
        // A one-element array lets the anonymous receiver hand its string back to this method.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent timings) {
                // A missing extra is concatenated as the text "null".
                result[0] = timings.getStringExtra("result") + "|userAgent=" + timings.getStringExtra("userAgent")
                        + timings.getStringExtra("errors") + timings.getStringExtra("domains") + timings.getStringExtra("urls");
                // Releases the wait below as soon as the first timings arrive.
                done.countDown();
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Registered before the probe starts, so a broadcast sent right away is not missed;
        // LocalBroadcastManager delivers it on the main thread, which the blocking wait below must
        // not occupy.
        broadcasts.registerReceiver(receiver, new IntentFilter("Probe.PAGELOAD"));
        WebViewProbe probe = new WebViewProbe();
        // The monitor starts before the page load so the first 100 ms intervals are covered.
        probe.startTrafficMonitor(100);
        probe.startProbe(context, intent);
        try {
            // The await result is not checked; a timeout or interrupt simply leaves result[0]
            // null.
            done.await(timeoutSec, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        probe.stopTrafficMonitor();
        broadcasts.unregisterReceiver(receiver);
        // The monitor is stopped and the receiver removed before the WebView is destroyed, so no
        // late callback runs against a destroyed probe.
        probe.destroyWebView();
        // The speed suffix is added only when timings arrived.
        return result[0] == null ? "|ERROR=Timeout" : result[0] + "|speed=" + probe.getAverageSpeed(3);
    }
}
