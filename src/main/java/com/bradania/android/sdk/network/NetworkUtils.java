package com.bradania.android.sdk.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.SparseIntArray;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bradania.android.sdk.cell.CellRecord;
import com.bradania.android.sdk.speedtest.CommandRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NetworkUtils {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Empty
        }
    }

    public static boolean hasInternetConnection(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc == null) {
                return false;
            }
            if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                return false;
            Integer netType = NetworkUtils.fetchDataConnectionType(context);
            return netType != null && NetworkUtils.isNetworkType2G(netType);
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && NetworkUtils.isNetworkType2G(networkInfo.getSubtype());
        }
    }

    public static boolean isSupplicantConnected(SupplicantState supplicantState) {
        switch (supplicantState) {
            case AUTHENTICATING:
            case ASSOCIATING:
            case ASSOCIATED:
            case FOUR_WAY_HANDSHAKE:
            case GROUP_HANDSHAKE:
            case COMPLETED:
                return true;
            case DISCONNECTED:
            case INTERFACE_DISABLED:
            case INACTIVE:
            case SCANNING:
            case DORMANT:
            case UNINITIALIZED:
            case INVALID:
            default:
                return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (connectivityManager.getActiveNetwork() != null) {
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    }
                    return false;
                } else {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        SupplicantState supState = wifiInfo.getSupplicantState();
                        if (wifiInfo.getNetworkId() != -1 || NetworkUtils.isSupplicantConnected(supState)) {
                            return true;
                        }
                    }
                    return false;
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null) {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null && wifiManager.isWifiEnabled()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        SupplicantState supState = wifiInfo.getSupplicantState();
                        if (wifiInfo.getNetworkId() != -1 || NetworkUtils.isSupplicantConnected(supState)) {
                            return true;
                        }
                    }
                    return false;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Empty
        }
        return false;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null ? null : wifiManager.getConnectionInfo();
    }

    public static String getGatewayMacAddress(Context context) {
        try {
            if (NetworkUtils.isWifiConnected(context)) {
                try {
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    int ipAddress = wifiManager.getDhcpInfo().gateway;
                    String ipGateway = Formatter.formatIpAddress(ipAddress);
                    if (ipGateway != null && !ipGateway.isEmpty()) {
                        Process process = Runtime.getRuntime().exec("ip neigh");
                        // blocking call, reading the output
                        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        long runTill = System.currentTimeMillis() + 2 * 1000;    // Read it just 2 sec and then it will stop
                        while ((line = stdInput.readLine()) != null && System.currentTimeMillis() < runTill) {
                            try {
                                if (line.contains(ipGateway)) {
                                    String patternString = "([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})";
                                    Pattern pattern = Pattern.compile(patternString);
                                    Matcher matcher = pattern.matcher(line);
                                    if (matcher.find()) {
                                        return matcher.group();
                                    }
                                }
                            } catch (Exception e) {
                                // empty
                            }
                        }
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    // empty
                }
                WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
                return wifiInfo != null && wifiInfo.getBSSID() != null && !wifiInfo.getBSSID().isEmpty()
                        && !wifiInfo.getBSSID().toUpperCase().contentEquals("02:00:00:00:00:00")
                        ? wifiInfo.getBSSID() : null;
            }
        } catch (Exception e) {
            // Empty
        }
        return null;
    }

    public static Boolean isCharging(Context context) {
        Boolean isCharging = null;
        try {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Exception e) {
            // Empty
        }
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && isCharging == null) {
                BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
                isCharging = bm.isCharging();
            }
        } catch (Exception e) {
            // Empty
        }
        return isCharging;
    }

    public static boolean isRoaming(Context context) {
        boolean isDataRoaming = false;
        boolean isVoiceRoaming = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                    isDataRoaming = nc != null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                } else {
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                    isDataRoaming = info != null && info.isRoaming();
                }
            }
        } catch (Exception e) {
            // Empty
        }

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null && tel.isNetworkRoaming()) {
            isVoiceRoaming = true;
        }

        return isDataRoaming || isVoiceRoaming;
    }

    // In this method, we return a new network type generation (5G)
    public static String getNetworkType(Context context) {
        if (context == null) {
            return "-";
        }
        Integer netType = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (NetworkUtils.isWifiConnected(context)) {
                return "WIFI";
            }
            netType = fetchDataConnectionType(context);
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "-";
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return "-";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                netType = networkInfo.getSubtype();
            }
            if (netType == null || netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                netType = fetchDataConnectionType(context);
            }
        }
        if (netType == null) {
            return "-";
        }
        // 19 is LTE_CA
        if (netType == TelephonyManager.NETWORK_TYPE_LTE || netType == 19) {
            Integer state = getNrState(context);
            if (state != null && (state == NR_NSA || state == NR_NSA_MMWAVE)) {
                return "5G";
            }
        }
        if (NetworkUtils.isNetworkType2G(netType)) {
            return "2G";
        }
        if (NetworkUtils.isNetworkType3G(netType)) {
            return "3G";
        }
        if (NetworkUtils.isNetworkType4G(netType)) {
            return "4G";
        }
        if (NetworkUtils.isNetworkType5G(netType)) {
            return "5G";
        }
        if (netType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return "IWLAN";
        }
        return "?";
    }

    public static Integer fetchDataConnectionType(final Context context) {
        final Integer[] result = new Integer[]{null};
        final Looper[] looper = new Looper[]{null};
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    looper[0] = Looper.myLooper();
                    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    PhoneStateListener listener = new PhoneStateListener() {
                        @Override
                        public void onDataConnectionStateChanged(int state, int networkType) {
                            super.onDataConnectionStateChanged(state, networkType);
                            try {
                                result[0] = networkType;
                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            } catch (Exception e) {
                                // empty
                            }
                        }
                    };
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

                    Looper.loop();
                    // The looper quits when the wait below ends, with or without a callback.
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception e) {
                    // empty
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
        for (int i = 0; i < 30; i++) {
            try {
                Thread.sleep(100);
                if (result[0] != null) {
                    break;
                }
            } catch (Exception e) {
                // empty
                break;
            }
        }
        if (looper[0] != null) {
            looper[0].quit();
        }

        if (result[0] != null && result[0] == Integer.MAX_VALUE) {
            result[0] = null;
        }
        // 19 is LTE_CA
        if (result[0] != null && (result[0] == TelephonyManager.NETWORK_TYPE_LTE || result[0] == 19)) {
            Integer state = getNrState(context);
            if (state != null) {
                return state;
            }
        }

        return result[0];
    }

    public static String getRadioTechnologyName(CellRecord cellInfo, Context context) {
        int rt = 0;
        if (cellInfo != null) {
            if (cellInfo.getType() != null) {
                String techName = cellInfo.getType();
                if (techName.contentEquals("Gsm")) {
                    rt = TelephonyManager.NETWORK_TYPE_GPRS;
                } else if (techName.contentEquals("Cdma")) {
                    rt = TelephonyManager.NETWORK_TYPE_CDMA;
                } else if (techName.contentEquals("Tdscdma")) {
                    rt = TelephonyManager.NETWORK_TYPE_TD_SCDMA;
                } else if (techName.contentEquals("Wcdma")) {
                    rt = TelephonyManager.NETWORK_TYPE_UMTS;
                } else if (techName.contentEquals("Lte")) {
                    Integer state = getNrState(context);
                    if (state == null) {
                        rt = TelephonyManager.NETWORK_TYPE_LTE;
                    } else {
                        rt = TelephonyManager.NETWORK_TYPE_NR; // NR_NSA, NR_NSA_MMWAVE
                    }
                } else if (techName.contentEquals("Nr")) {
                    rt = TelephonyManager.NETWORK_TYPE_NR; // NR_SA
                }
                return getNetworkGeneration(rt);
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }
        try {
            rt = telephonyManager.getNetworkType();
        } catch (Exception e) {
            // empty
        }
        if (rt == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            Integer dataNetworkType = fetchDataConnectionType(context);
            if (dataNetworkType != null && (dataNetworkType == NetworkUtils.NR_NSA || dataNetworkType == NetworkUtils.NR_NSA_MMWAVE || dataNetworkType == TelephonyManager.NETWORK_TYPE_NR)) {
                dataNetworkType = TelephonyManager.NETWORK_TYPE_NR;
            }
            return getNetworkGeneration(dataNetworkType != null ? dataNetworkType : rt);
        }
        return getNetworkGeneration(rt);
    }

    public static String decodeBinaryString(String input) {
        if (input != null && input.length() != 0) {
            StringBuilder sb = new StringBuilder(input);
            input = sb.reverse().toString();
            sb = new StringBuilder();
            byte radix = 2;

            for (String str : input.split(" ")) {
                char cr = (char) Integer.parseInt(str, radix);
                sb.append(cr);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    public static String escapeUnicode(String path) {
        try {
            if (path == null || path.isEmpty()) {
                return "";
            }

            StringBuilder retStr = new StringBuilder();
            for (int i = 0; i < path.length(); i++) {
                char cp = path.charAt(i);
                if (cp < 128) {
                    retStr.append(cp);
                } else {
                    if (cp < 16) {
                        retStr.append("\\u000");
                    } else if (cp < 256) {
                        retStr.append("\\u00");
                    } else if (cp < 4096) {
                        retStr.append("\\u0");
                    } else {
                        retStr.append("\\u");
                    }
                    retStr.append(Integer.toHexString(cp));
                }
            }
            return retStr.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static JSONObject escapeJsonStrings(JSONObject json) {
        try {
            JSONObject out = new JSONObject();
            if (json == null) {
                return null;
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (json.get(key) instanceof String) {
                    String value = json.getString(key);
                    out.put(key, NetworkUtils.escapeUnicode(value));
                } else {
                    out.put(key, json.get(key));
                }
            }
            return out;
        } catch (Exception e) {
            return json;
        }
    }

    public static double roundDouble(double num, int sign) {
        String strFormat = "#.";
        for (int i = 0; i < sign; i++) {
            strFormat += "#";
        }
        try {
            DecimalFormat decimalFormat = new DecimalFormat(strFormat,
                    new DecimalFormatSymbols(Locale.US));
            return Double.parseDouble(decimalFormat.format(num));
        } catch (Exception e) {
            return num;
        }
    }

    public static float roundFloat(float num, int sign) {
        String strFormat = "#.";
        for (int i = 0; i < sign; i++) {
            strFormat += "#";
        }
        try {
            DecimalFormat decimalFormat = new DecimalFormat(strFormat,
                    new DecimalFormatSymbols(Locale.US));
            return Float.parseFloat(decimalFormat.format(num));
        } catch (Exception e) {
            return num;
        }
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            message = message + "[DEFAULT]";
            byte[] array = md.digest(message.getBytes());
            String digest = new BigInteger(1, array).toString(16);
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
            return digest;
        } catch (NoSuchAlgorithmException e) {
            // Empty
        }
        return "";
    }

    public static double calculateVariationCoefficient(List<?> array, boolean isJitter) {
        try {
            if (array != null && !array.isEmpty()) {
                List<Object> arr = new ArrayList<Object>(array);
                if (isJitter) {
                    arr.remove(0);  // Remove the first value
                }
                if (arr.isEmpty()) {
                    return 0;
                }
                double sum = 0;
                int count = arr.size();
                for (Object obj : arr) {
                    double val = Double.parseDouble("" + obj);
                    sum = sum + val;
                }
                double avrg = sum / count;
                sum = 0;
                for (Object obj : arr) {
                    double val = Double.parseDouble("" + obj);
                    sum = sum + Math.abs(val - avrg);
                }
                double avrgsum = sum / count;
                double res = ((avrgsum / avrg) * 100);
                return Double.isInfinite(res) || Double.isNaN(res) ? 0 : res;
            }
        } catch (Exception e) {
            // empty
        }
        return 0;
    }

    public static double calculateVariationCoefficient(List<?> array) {
        return calculateVariationCoefficient(array, true);
    }

    public static void logFirebaseEvent(Context context, String eventName) {
        try {
            String appPackageName = context.getPackageName();
            if (appPackageName.contentEquals("com.bradania.bh.weather")
                    || appPackageName.contentEquals("com.bradania.tn.weather")) {
                Bundle bundle = new Bundle();
                bundle.putString("Ver", "4.2.115-t-3|" + CommandRunner.getAppVersionName(context));
                bundle.putString("OSVer", Build.VERSION.SDK_INT + "|" + Build.VERSION.RELEASE);
                bundle.putString("Timestamp", String.valueOf(System.currentTimeMillis()));
                FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle);
            }
        } catch (Throwable e) {
            // empty
        }
    }

    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return "CDMA"; // 2G
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return "EDGE"; // 2G
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "EHRPD"; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return "EVDO_0"; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return "EVDO_A"; // 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return "EVDO_B"; // 3G
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return "GPRS"; // 2G
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return "HSDPA"; // 3G
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return "HSPA"; // 3G
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "HSPAP"; // 3G
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return "HSUPA"; // 3G
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "IDEN";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE"; // 4G
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return "UMTS"; // 3G
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "TD_SCDMA"; // 3G
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "GSM"; // 2G
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "IWLAN";
            case 19:
                return "LTE_CA"; // 4G
            case TelephonyManager.NETWORK_TYPE_NR:
            case NR_NSA:
            case NR_NSA_MMWAVE:
                return "NR"; // 5G
        }
        return "UNKNOWN_" + networkType;
    }

    public static String getNetworkGeneration(int networkType) {
        String generation = "UNKNOWN_" + networkType;
        if (NetworkUtils.isNetworkType2G(networkType)) {
            generation = "2G";
        } else if (NetworkUtils.isNetworkType3G(networkType)) {
            generation = "3G";
        } else if (NetworkUtils.isNetworkType4G(networkType)) {
            generation = "4G";
        } else if (NetworkUtils.isNetworkType5G(networkType)) {
            generation = "5G";
        } else if (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            generation = "IWLAN";
        }
        return generation;
    }

    public static String getCurrentNetworkType(Context context) {
        if (context == null) {
            return "-";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (NetworkUtils.isWifiConnected(context)) {
                return "WIFI";
            }
            Integer netType = NetworkUtils.fetchDataConnectionType(context);
            if (netType != null) {
                return NetworkUtils.getNetworkTypeName(netType);
            }
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "-";
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return "-";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "WIFI";
            }
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                int netType = networkInfo.getSubtype();
                if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    Integer dataNetworkType = NetworkUtils.fetchDataConnectionType(context);
                    netType = dataNetworkType != null ? dataNetworkType : TelephonyManager.NETWORK_TYPE_UNKNOWN;
                }
                return NetworkUtils.getNetworkGeneration(netType);
            }
        }
        return "?";
    }

    public static String getDeviceId(Context context) {
        try {
            String android_id = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            android_id = sha256Hex(android_id == null || android_id.toLowerCase().contentEquals("9774d56d682e549c") ?
                    Build.BOARD + Build.BRAND + Build.CPU_ABI.length() +
                            Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT : android_id);
            return android_id == null ? "NONE" : android_id;
        } catch (Exception e) {
            // Empty
        }
        return "NONE_ERROR";
    }

    public static String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input.getBytes(Charset.forName("UTF-8")));
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Empty
        }
        return null;
    }

    public static void sendActiveTestBroadcast(Context context, boolean isWorking) {
        String action;
        if (isWorking) {
            action = "com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION";
        } else {
            action = "com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION";
        }
        NetworkUtils.sendBroadcastToService(context, action, new Bundle());
    }

    public static void sendBroadcastToService(Context context, String action, Bundle bundle) {
        if (context == null) {
            return;
        }
        Context ctx = context.getApplicationContext();
        try {
            Intent intent = new Intent("com.bradania.android.sdk.passive.START_SERVICE");
            PackageManager pm = ctx.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
            ResolveInfo result = null;
            int max = 0;
            if (!list.isEmpty()) {
                for (ResolveInfo rInfo : list) {
                    if (rInfo.serviceInfo.metaData != null && rInfo.serviceInfo.metaData.containsKey("version")
                            && rInfo.serviceInfo.metaData.getInt("version") > max) {
                        max = rInfo.serviceInfo.metaData.getInt("version");
                        result = rInfo;
                    }
                }
            }
            if (result == null && !list.isEmpty()) {
                result = list.get(0);
            }
            if (result != null) {
                Intent broadcast = new Intent(action);
                broadcast.setPackage(result.serviceInfo.packageName);
                broadcast.putExtras(bundle);
                ctx.sendBroadcast(broadcast);
            }
        } catch (Exception e) {
            // Empty
        }
    }

    public static void sendStateBroadcast(Context context, Bundle bundle) {
        Intent intent = new Intent("com.bradania.android.sdk.STATE");
        intent.putExtras(bundle);
        context.getApplicationContext().sendBroadcast(intent);
    }

    public static void acquireWakeLock(Context context, long timeout) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
                wakeLock.acquire(timeout);
            }
        } catch (Throwable e) {
            // empty
        }
    }

    public static boolean isProbeApiTestApp(Context context) {
        return CommandRunner.getAppPackageName(context).contentEquals("com.bradania.android.probeapitestapp");
    }

    public static boolean isAlwaysEnabled(Context context) {
        return true;
    }

    public static boolean isDriveTestsApp(Context context) {
        return CommandRunner.getAppPackageName(context).contentEquals("com.bradania.drivetests");
    }

    /**
     * Data Saver restricts background data on metered networks only, so an unmetered connection
     * satisfies it.
     */
    public static boolean isRestrictionSatisfied(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null && !connectivityManager.isActiveNetworkMetered();
    }

    /**
     * True on a 2G mobile data connection, where the speed test runs one thread per stage.
     */
    public static boolean isSingleThreadRequired(Context context) {
        try {
            if (isWifiConnected(context))
                return false;
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return isNetworkType2G(telephonyManager.getDataNetworkType());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNetworkType2G(int network_type) {
        return network_type == TelephonyManager.NETWORK_TYPE_GSM
                || network_type == TelephonyManager.NETWORK_TYPE_GPRS
                || network_type == TelephonyManager.NETWORK_TYPE_EDGE
                || network_type == TelephonyManager.NETWORK_TYPE_CDMA
                || network_type == TelephonyManager.NETWORK_TYPE_IDEN
                || network_type == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    public static boolean isNetworkType3G(int network_type) {
        return network_type == TelephonyManager.NETWORK_TYPE_UMTS
                || network_type == TelephonyManager.NETWORK_TYPE_EVDO_A
                || network_type == TelephonyManager.NETWORK_TYPE_EVDO_0
                || network_type == TelephonyManager.NETWORK_TYPE_HSDPA
                || network_type == TelephonyManager.NETWORK_TYPE_HSPA
                || network_type == TelephonyManager.NETWORK_TYPE_HSPAP
                || network_type == TelephonyManager.NETWORK_TYPE_HSUPA
                || network_type == TelephonyManager.NETWORK_TYPE_EVDO_B
                || network_type == TelephonyManager.NETWORK_TYPE_EHRPD
                || network_type == TelephonyManager.NETWORK_TYPE_TD_SCDMA;
    }

    // 19 is LTE_CA
    public static boolean isNetworkType4G(int network_type) {
        return network_type == TelephonyManager.NETWORK_TYPE_LTE
                || network_type == 19;
    }

    public static boolean isNetworkType5G(int network_type) {
        return network_type == TelephonyManager.NETWORK_TYPE_NR
                || network_type == NetworkUtils.NR_NSA
                || network_type == NetworkUtils.NR_NSA_MMWAVE;
    }

    static final int NR_NSA = 100;
    static final int NR_NSA_MMWAVE = 101;

    // Integer.MAX_VALUE marks an unavailable value and is passed through unchanged
    public static int extractBits16To31(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) ((state >> 16) & 0xFFFF);
    }

    public static int extractBits8To31(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (state >> 8);
    }

    public static int extractBits14To31(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (state >> 14);
    }

    public static int extractBits0To15(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (state & 0xFFFF);
    }

    public static int extractBits0To7(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (state & 0xFF);
    }

    public static int extractBits0To13(long state) {
        if (state == Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) (state & 0x3FFF);
    }

    public static String getNrMode(int state) {
        if (state == TelephonyManager.NETWORK_TYPE_NR) {
            return "SA";
        }
        if (state == NR_NSA || state == NR_NSA_MMWAVE) {
            return "NSA";
        }
        return "-";
    }

    // 19 is LTE_CA; on these types the NR state may reveal a hidden 5G connection
    public static boolean shouldCheckNrState(int netType) {
        return netType == TelephonyManager.NETWORK_TYPE_LTE || netType == 19;
    }

    public static Integer getNrState(final Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        final Integer[] res = new Integer[]{null};
        final Looper[] looper = new Looper[]{null};
        Thread thread = null;
        try {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        Looper.prepare();
                        looper[0] = Looper.myLooper();
                        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        PhoneStateListener listener = new PhoneStateListener() {
                            @Override
                            public void onServiceStateChanged(ServiceState serviceState) {
                                try {
                                    super.onServiceStateChanged(serviceState);
                                    String str = serviceState.toString();
                                    boolean isNrConnectedInText = str.contains("nrState=CONNECTED") || str.contains("nsaState=5")
                                            || (str.contains("EnDc=true") && str.contains("5G Allocated=true"));
                                    boolean isNrAvailable = str.contains("isNrAvailable=true") || str.contains("isNrAvailable = true");
                                    boolean isNrConnectedByGetter = false;
                                    try {
                                        Method[] methods = serviceState.getClass().getMethods();
                                        for (Method m : methods) {
                                            if (m.getName().contentEquals("getNrStatus") || m.getName().contentEquals("getNrState")) {
                                                int state = (Integer) m.invoke(serviceState);
                                                if (state == 3)
                                                    isNrConnectedByGetter = true;
                                            }
                                        }
                                    } catch (Exception e) {
                                        // empty
                                    }

                                    if (isNrConnectedInText) {
                                        res[0] = NR_NSA;
                                    } else if (isNrConnectedByGetter) {
                                        res[0] = NR_NSA;
                                    } else if (isNrAvailable) {
                                        res[0] = NR_NSA_MMWAVE;
                                    } else {
                                        res[0] = Integer.MAX_VALUE; // unknown
                                    }
                                } catch (Exception e) {
                                    res[0] = Integer.MAX_VALUE; // unknown
                                }
                                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            }
                        };
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_SERVICE_STATE);

                        Looper.loop();
                        // The looper quits when the wait below ends, with or without a callback.
                        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
                    } catch (Exception e) {
                        // empty
                    }
                }
            };

            thread = new Thread(runnable);
            thread.start();
            for (int i = 0; i < 200; i++) {
                try {
                    Thread.sleep(10);
                    if (res[0] != null) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

        } finally {
            if (thread != null) {
                thread.interrupt();
            }
            // Interrupting does not end Looper.loop(); quitting the looper does.
            if (looper[0] != null) {
                looper[0].quit();
            }
        }
        try {
            if (res[0] != null && res[0] == Integer.MAX_VALUE) {
                res[0] = null;
            }
        } catch (Exception e) {
            // empty
        }
        return res[0];
    }

    // Delivers the next service state to the callback from a background looper thread
    public static void listenServiceState(final Context context, final ServiceStateCallback stateCallback) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Looper.prepare();
                    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(new PhoneStateListener() {
                        @Override
                        public void onServiceStateChanged(ServiceState serviceState) {
                            try {
                                super.onServiceStateChanged(serviceState);
                                stateCallback.onServiceStateReceived(serviceState);
                            } catch (Exception e) {
                                if (stateCallback != null) {
                                    stateCallback.onServiceStateReceived(null);
                                }
                            }
                            telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                            Looper.myLooper().quit();
                        }
                    }, PhoneStateListener.LISTEN_SERVICE_STATE);
                    Looper.loop();
                } catch (Exception e) {
                    if (stateCallback != null) {
                        stateCallback.onServiceStateReceived(null);
                    }
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public interface ServiceStateCallback {
        void onServiceStateReceived(ServiceState res);
    }

    public static JSONObject sparseArrayToJson(SparseIntArray arr) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < arr.size(); i++) {
            int key = arr.keyAt(i);
            int value = arr.get(key);
            try {
                result.put(String.valueOf(key), value);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static JSONObject mapToJson(Map<Object, Object> map) {
        JSONObject result = new JSONObject();
        for (Object key : map.keySet()) {
            Object value = map.get(key);
            try {
                result.put(String.valueOf(key), value);
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static int getBatteryLevel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        } else {
            Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = (int) ((intent != null ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1) / (double) (intent != null ? intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1) * 100.0d);
            return level;
        }
    }
}
