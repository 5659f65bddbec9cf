/*
 * Mutable holder of totals plus a usage-event list, which stays null until assigned.
 */
package com.lorderen.RNMisc;

import com.lorderen.RNDataUsage.AppUsageEvent;

import java.util.List;

public class ScreenTimeModel {
    public long totalScreenTime;
    public long totalDataUsage;
    public List<AppUsageEvent> usageEvents;

    public ScreenTimeModel(){
        totalScreenTime = 0;
    }

}
