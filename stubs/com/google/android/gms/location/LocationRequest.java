// Stand-in for Google Play services' LocationRequest (the Play services app is missing on these machines).
// It keeps what it is given; FusedLocationProviderClient turns it into a LocationManager request.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000;
    private long fastestInterval = -1;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** The LocationManager provider that does this priority's work. */
    String getProvider() {
        if (priority == PRIORITY_HIGH_ACCURACY) {
            return LocationManager.GPS_PROVIDER;
        }
        return priority == PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    /** Fixes others asked for come as fast as the fastest interval allows; own fixes at the interval. */
    long getMinTime() {
        if (priority == PRIORITY_NO_POWER && fastestInterval >= 0) {
            return fastestInterval;
        }
        return interval;
    }
}
