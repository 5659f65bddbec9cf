package com.lorderen.Utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lorderen.MainApplication;
import com.lorderen.RNReactLogging.RNReactLoggingModule;

import java.lang.reflect.Method;

/**
 * Static helpers of the app: logging (to logcat and through the React logging module), network
 * and Wi-Fi state, permissions and byte conversion.
 */
public class Utils {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private static Context sAppContext;
    private static RNReactLoggingModule sLoggingModule;

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    public static void setLoggingModule(RNReactLoggingModule loggingModule) {
        sLoggingModule = loggingModule;
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void w(String tag, String message, Throwable e) {
        log(Log.WARN, tag, message, e);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void e(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
    }

    private static void log(int priority, String tag, String message, Throwable e) {
        String text = e == null ? message : message + "\n" + Log.getStackTraceString(e);
        Log.println(priority, tag, text);
        if (sLoggingModule != null) {
            sLoggingModule.log(priority, tag, text);
        }
    }

    /**
     * One of MainApplication's NETWORK_CONNECTION_* values for the active network.
     */
    public static int getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return MainApplication.NETWORK_CONNECTION_DISCONNECTED;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return MainApplication.NETWORK_CONNECTION_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return MainApplication.NETWORK_CONNECTION_MOBILE;
            default:
                return MainApplication.NETWORK_CONNECTION_OTHERS;
        }
    }

    private static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    /**
     * The connected Wi-Fi network's SSID without its quotes, or null when it is not known.
     */
    public static String getSSID(Context context) {
        WifiInfo info = getWifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return unquote(ssid);
    }

    private static String unquote(String ssid) {
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The device's IPv4 address on Wi-Fi, e.g. "192.168.1.20", or null when it has none.
     */
    public static String getIPAddress(Context context) {
        WifiInfo info = getWifiInfo(context);
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return null;
        }
        // WifiInfo holds the address with its first byte lowest.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * The connected Wi-Fi network's RSSI in dBm, as text.
     */
    public static String getCurrentSignalStrength(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : String.valueOf(info.getRssi());
    }

    /**
     * The operator name a (Passpoint) Wi-Fi network with this SSID announces in the last scan, or
     * null when it announces none.
     */
    public static String getProviderName(Context context, String ssid) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (ssid == null || wifiManager == null) {
            return null;
        }
        try {
            for (ScanResult result : wifiManager.getScanResults()) {
                if (ssid.equals(unquote(String.valueOf(result.SSID))) && result.operatorFriendlyName != null
                        && result.operatorFriendlyName.length() > 0) {
                    return result.operatorFriendlyName.toString();
                }
            }
        } catch (SecurityException e) {
            w("Utils", "No permission to read the scan results", e);
        }
        return null;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Usage access is an app-op that the user grants in the settings, not a runtime permission.
     */
    public static boolean hasAppUsageAccessPermission(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The hotspot configuration is hidden API, so it is read through reflection; null when it
     * cannot be read.
     */
    private static WifiConfiguration getWifiApConfiguration(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            w("Utils", "Unable to read the hotspot configuration", e);
            return null;
        }
    }

    /**
     * True when the hotspot needs no password.
     */
    public static boolean isWifiApOpen(Context context) {
        WifiConfiguration config = getWifiApConfiguration(context);
        return config != null && config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
    }

    public static String getWifiApSSID(Context context) {
        WifiConfiguration config = getWifiApConfiguration(context);
        return config == null || config.SSID == null ? null : unquote(config.SSID);
    }

    /**
     * The lowest {@code length} bytes of the value, most significant first (network byte order),
     * e.g. toBytes(0x0102, 2) is {1, 2}.
     */
    public static byte[] toBytes(long value, int length) {
        byte[] bytes = new byte[length];
        for (int index = length - 1; index >= 0; index--) {
            bytes[index] = (byte) (value & 0xff);
            value >>= 8;
        }
        return bytes;
    }
}
