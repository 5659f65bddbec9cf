package com.lorderen.RNDeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain holder for app usage figures covering the window from startTime to endTime.
 */
public class AppUsage {
    public long startTime;
    public long endTime;
    public List<AppUsageInfo> appUsageList = new ArrayList<>();

    /**
     * One entry per package; fields are public and filled in directly.
     */
    public static class AppUsageInfo {
        public String packageName;
        public int foregroundTime;
        public int backgroundTime;
        public int launchCount;
        public long lastTimeUsed;
    }
}
