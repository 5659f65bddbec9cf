// Stand-in for Google Play services' ConnectionResult: the Play services app is missing on these machines,
// and the stand-in clients in stubs/ do its work (see GoogleApiAvailability).
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
