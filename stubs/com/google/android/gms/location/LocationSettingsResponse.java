// Stand-in for Google Play services' LocationSettingsResponse (the Play services app is missing on these
// machines): the answer of a settings check that passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
