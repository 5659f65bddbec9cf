package com.bradania.android.sdk.data.remoteconfig;

/**
 * Adds a second name on top of the inherited id.
 */
public class NamedExGeofence extends ExGeofence {

    private String name;

    public NamedExGeofence(String id, double latitude, double longitude, long radius, String name) {
        super(id, latitude, longitude, radius);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
