// Stand-in for Google Play services' LocationCallback (the Play services app is missing on these machines).
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
