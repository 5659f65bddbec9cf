// Stand-in for Google Play services' GoogleApiAvailability. The Play services app is missing on these
// machines; the stand-in clients in stubs/ (location, geofencing, activity recognition) take its place and
// are always there, so they are reported as available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
