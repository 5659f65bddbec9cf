package com.bradania.android.sdk.device;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/** The identity of the network the device is on: the BSSID of its Wi-Fi access point. */
public class DeviceInfo {

    /** The connected access point's BSSID, or "NONE_ERROR" without a Wi-Fi connection. */
    public static String getDeviceId(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && info.getBSSID() != null && info.getNetworkId() != -1) {
                return info.getBSSID();
            }
        } catch (Exception ignored) {
        }
        return "NONE_ERROR";
    }
}
