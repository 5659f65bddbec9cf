// Stand-in for Google Play services' GeofencingEvent (the Play services app is missing on these machines):
// reads back what GeofencingClient.deliverLocation put in the Intent.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR = "com.google.android.gms.location.stub.geofence_error";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.stub.geofence_transition";
    static final String EXTRA_GEOFENCES = "com.google.android.gms.location.stub.geofences";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.stub.geofence_location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = (List<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
        // With no geofence list in the Intent, this stub gives an empty list, unlike Play
        // services, whose getTriggeringGeofences then returns null.
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences == null ? new ArrayList<Geofence>() : geofences,
                (Location) intent.getParcelableExtra(EXTRA_LOCATION));
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
