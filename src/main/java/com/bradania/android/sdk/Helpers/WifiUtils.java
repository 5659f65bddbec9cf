/*
 * Static helpers for Wi-Fi data: mapping scan results to channel width and frequency, formatting
 * the DHCP gateway address, and stripping the quotes around SSID-style strings.
 */
package com.bradania.android.sdk.Helpers;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.util.Locale;

public class WifiUtils {

    /**
     * Indexed by ScanResult.channelWidth; the duplicated 160 maps the 80+80 MHz constant to 160,
     * the last entry is the 320 MHz constant.
     */
    private static final int[] channelWidths = new int[]{20,40,80,160,160,320};
    /**
     * Below Android M the width field is not read, so the index stays 0 and the result is 20 MHz.
     */
    public static int getChannelWidth(ScanResult result){
        int index = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            index = result.channelWidth;
        }
        return channelWidths[index];
    }

    public static int getFrequency(ScanResult result){
        return result.frequency;
    }

    public static String getGatewayIp(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            DhcpInfo dhcp = wifi.getDhcpInfo();
            int gateway = dhcp.gateway;
            return String.format(Locale.US,"%d.%d.%d.%d",
                    (gateway & 0xff),
                    (gateway >> 8 & 0xff),
                    (gateway >> 16 & 0xff),
                    (gateway >> 24 & 0xff));
        }catch (Exception e){
            return null;
        }
    }


    /**
     * Removes at most one quote at the start and one at the end; "\"abc\"" becomes abc, and quotes
     * inside the value are kept.
     */
    public static String stripQuotes(String value) {
        return value.replaceAll("^\"|\"$", "");
    }
}
