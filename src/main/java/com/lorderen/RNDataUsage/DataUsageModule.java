package com.lorderen.RNDataUsage;

import android.net.TrafficStats;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.lorderen.MainApplication;

/**
 * Records the data the device uses per connection: MainApplication reports each connection change,
 * and the bytes counted since the connection began go to mobile data or to the Wi-Fi network's SSID.
 */
public class DataUsageModule extends ReactContextBaseJavaModule {

    private final DeviceDataUsage mUsage = new DeviceDataUsage();
    private long mMobileMark = mobileBytes();
    private long mWifiMark = wifiBytes();

    public DataUsageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DataUsageModule";
    }

    /**
     * Below API 23: the connection of this type (and SSID, for Wi-Fi) is being left.
     */
    public synchronized void updateDataUsage(int connectionType, boolean shuttingDown, String ssid) {
        if (connectionType == MainApplication.NETWORK_CONNECTION_MOBILE) {
            mUsage.mobileBytes += Math.max(0, mobileBytes() - mMobileMark);
        } else {
            addWifiUsage(ssid, wifiBytes() - mWifiMark);
        }
        mMobileMark = mobileBytes();
        mWifiMark = wifiBytes();
    }

    /**
     * Below API 23: Wi-Fi network ssid is joined while no mobile or Wi-Fi connection was counting.
     */
    public synchronized void updateWifiList(String ssid) {
        addWifiUsage(ssid, 0);
        mWifiMark = wifiBytes();
    }

    /**
     * From API 23: Wi-Fi network oldSSID is left and newSSID joined; either is null for no Wi-Fi.
     * The mobile bytes moved since the last mark are counted too.
     */
    public synchronized void updateWifiConnection(String oldSSID, String newSSID) {
        long wifiBytes = wifiBytes();
        long mobileBytes = mobileBytes();
        mUsage.mobileBytes += Math.max(0, mobileBytes - mMobileMark);
        if (oldSSID != null) {
            addWifiUsage(oldSSID, wifiBytes - mWifiMark);
        }
        if (newSSID != null) {
            addWifiUsage(newSSID, 0);
        }
        mWifiMark = wifiBytes;
        mMobileMark = mobileBytes;
    }

    /**
     * Resolves the usage recorded so far as the JSON of a DeviceDataUsage.
     */
    @ReactMethod
    public synchronized void getDataUsage(Promise promise) {
        promise.resolve(new Gson().toJson(mUsage));
    }

    private void addWifiUsage(String ssid, long bytes) {
        Long total = mUsage.wifiBytesBySSID.get(ssid);
        mUsage.wifiBytesBySSID.put(ssid, (total == null ? 0 : total) + Math.max(0, bytes));
    }

    private static long mobileBytes() {
        return Math.max(0, TrafficStats.getMobileRxBytes()) + Math.max(0, TrafficStats.getMobileTxBytes());
    }

    /**
     * TrafficStats counts all interfaces and mobile ones apart; the rest is taken to be Wi-Fi.
     */
    private static long wifiBytes() {
        long total = Math.max(0, TrafficStats.getTotalRxBytes()) + Math.max(0, TrafficStats.getTotalTxBytes());
        return Math.max(0, total - mobileBytes());
    }
}
