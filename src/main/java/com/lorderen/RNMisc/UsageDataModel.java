/*
 * Mutable record of a time window, screen time and app open and close counts.
 */
package com.lorderen.RNMisc;

import com.lorderen.RNDataUsage.DeviceDataUsage;
import com.lorderen.RNDeviceInfo.AppUsage;

public class UsageDataModel {

    public long startTime;
    public long endTime;
    public int screenOnTime;
    public int appClosedCount;
    public int appOpenedCount;
    /**
     * Package-private and created on construction, so these start non-null.
     */
    DeviceDataUsage deviceDataUsage = new DeviceDataUsage();
    AppUsage applicationUsage = new AppUsage();

}
