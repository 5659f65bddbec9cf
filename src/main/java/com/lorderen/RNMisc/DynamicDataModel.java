/*
 * Plain mutable holder with public fields grouping network identity, cell signal, Wi-Fi details, a
 * time window, home-screen app lists and call and SMS records; it has no logic, so callers fill
 * and read it directly.
 */
package com.lorderen.RNMisc;

import com.lorderen.RNDeviceInfo.CallInfoData;
import com.lorderen.RNDeviceInfo.SMSInfoData;

import java.util.List;

public class DynamicDataModel {
    public boolean isRoaming;
    public int mnc;
    public int mcc;
    public int lac;
    public int cellId;
    public int frequency;
    public int RSRP;
    public int RSSI;
    public String band;
    public String ipAddress;
    public String SSID;
    public String wifiProviderName;
    public String IMSI;
    public long deviceOnTime;
    public long startTime;
    public long endTime;
    public String wirelessCarrierName;
    public List<String> appsOnHomeScreenList;
    public List<String> appsInFavoriteTrayList;
    public List<CallInfoData> callList;
    public List<SMSInfoData> smsList;


}
