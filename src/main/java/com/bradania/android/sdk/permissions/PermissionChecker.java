package com.bradania.android.sdk.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.bradania.android.sdk.Helpers.HttpHelper;

/**
 * The runtime-permission and settings checks that gate the SDK's workers, receivers and
 * services. Each check reads the current grant state; nothing is cached.
 */
public class PermissionChecker {

    private final Context context;

    private PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PermissionChecker getInstance(Context context) {
        return new PermissionChecker(context);
    }

    private boolean granted(String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Fine or coarse location. */
    public boolean hasLocationPermissions() {
        return granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Foreground location: what the SDK needs to start (token, config). */
    public boolean hasBasicPermissions() {
        return hasLocationPermissions();
    }

    /** Location in the background; below Android Q the foreground grant covers it. */
    public boolean hasBackgroundPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return hasLocationPermissions();
    }

    /** Either foreground or background location, which the geofences need. */
    public boolean hasPermissions() {
        return hasBasicPermissions() || hasBackgroundPermissions();
    }

    /** Passive measurements read cells and location from the background. */
    public boolean hasPassivePermissions() {
        return hasLocationPermissions() && hasBackgroundPermissions();
    }

    public boolean isPassiveWorkEnabled() {
        return hasPassivePermissions();
    }

    public boolean hasNetworkPermissions() {
        return granted(Manifest.permission.INTERNET) && granted(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /** Wi-Fi scans need the Wi-Fi state and location. */
    public boolean hasWifiCarePermissions() {
        return granted(Manifest.permission.ACCESS_WIFI_STATE) && hasLocationPermissions();
    }

    public boolean isAllowed() {
        return hasWifiCarePermissions();
    }

    public boolean isPermissionGranted() {
        return hasWifiCarePermissions();
    }

    /** True while the device's location setting is off, so a location must come another way. */
    public boolean requiresLocationSetting() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm == null || !lm.isLocationEnabled();
    }

    /** True while the user restricts this app's background data (Data Saver). */
    public boolean isRestrictionEnabled() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    /** The default base URL of the log server. */
    public String getServerUrl() {
        return HttpHelper.route("https://probe-logger.example");
    }
}
