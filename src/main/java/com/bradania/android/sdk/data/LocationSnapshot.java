/*
 * Copies latitude, longitude, accuracy, provider and time from an Android Location into boxed
 * fields, and can later build a new Location from them. Both directions return null instead of
 * throwing.
 */
package com.bradania.android.sdk.data;

import android.location.Location;

/**
 * different version of Location object
 */

public class LocationSnapshot {

    private Double latitude, longitude;
    private Float accuracy;
    private String provider;
    private Long time;

    public LocationSnapshot(double latitude, double longitude, float accuracy, String provider, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.provider = provider;
        this.time = time;
    }

    /**
     * Returns null for a null location and for any exception thrown while its values are read.
     */
    public static LocationSnapshot fromLocation(Location location) {
        if (location == null)
            return null;

        try {
            return new LocationSnapshot(location.getLatitude(), location.getLongitude(),
                    location.getAccuracy(), location.getProvider(), location.getTime());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a Location only when all five fields are non-null. The constructor boxes the numeric
     * values, but provider can still be null, and then this returns null.
     */
    public Location toLocation() {
        try {
            if (latitude != null && longitude != null && accuracy != null && provider != null && time != null) {
                Location location = new Location(provider);
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAccuracy(accuracy);
                location.setTime(time);
                return location;
            }
        } catch (Exception ignored) {
        }
        // Reached when a field is null or when building the Location threw.
        return null;
    }
}
