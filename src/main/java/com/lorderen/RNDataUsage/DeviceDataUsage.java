package com.lorderen.RNDataUsage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bytes (received and sent) the device used on mobile data and on each Wi-Fi network, by SSID.
 */
public class DeviceDataUsage {
    public long mobileBytes;
    public Map<String, Long> wifiBytesBySSID = new LinkedHashMap<>();
}
