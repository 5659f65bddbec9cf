package com.lorderen.RNDataUsage;

/**
 * One app usage event of a screen-time report (ScreenTimeModel.usageEvents); nothing in the app
 * fills it in yet.
 */
public class AppUsageEvent {
}
