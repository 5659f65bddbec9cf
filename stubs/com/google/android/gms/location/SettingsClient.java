// Stand-in for Google Play services' SettingsClient. The Play services app is missing on these machines, so
// the check asks Android's LocationManager whether location is on and each request's provider is enabled;
// otherwise the task fails with RESOLUTION_REQUIRED, as when the user would have to turn location on.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager manager;

    SettingsClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        boolean satisfied = manager.isLocationEnabled();
        for (LocationRequest r : request.requests) {
            satisfied &= manager.isProviderEnabled(r.getProvider());
        }
        if (satisfied) {
            return Task.forResult(new LocationSettingsResponse());
        }
        return Task.forException(new ApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
    }
}
