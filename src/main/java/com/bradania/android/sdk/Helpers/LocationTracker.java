/*
 * Gets a recent location that is accurate enough and shares it through a listener, getLocation and
 * the static lastKnownLocation. Each request runs on its own thread and tries sources in order: a
 * stored or cached fix, then the fused provider's last known location, then live updates on a
 * HandlerThread. Live updates end on the first accepted fix, on stopLocationUpdates, or when a
 * one-minute watchdog fires. isBetterLocation decides which fix replaces the current one, and
 * updateLocation persists winners through SettingsStore and LocationHelper. Locations also feed
 * reverse geocoding for city and country code, with the mobile network's country as fallback.
 */
package com.bradania.android.sdk.Helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationTracker {
    private Context context;

    /**
     * Best fix so far; it is nulled when stale and when live updates start, so listeners can
     * receive null.
     */
    private Location currentLocation;
    /**
     * Static, so it is shared by every tracker; updateLocation only ever writes non-null fixes to
     * it.
     */
    public static Location lastKnownLocation;

    private LocationResultListener resultListener;
    /**
     * Blocks overlapping requests. It is set under the instance lock in startLocationRequest and
     * cleared when a request finishes or falls back.
     */
    private boolean requesting = false;
    private boolean cancelled = false;
    private FusedLocationProviderClient locationClient;

    private long requestTime;
    /**
     * Static, so the limit loaded by the most recently built tracker applies to all of them. Fixes
     * whose accuracy radius exceeds it are rejected, and it is 9999 when the settings can't be
     * read.
     */
    private static int accuracyLimit;
    private HandlerThread handlerThread;
    private Thread locationThread;

    public interface LocationResultListener {
        void onLocationFound(Location location);
    }

    /**
     * Loads the accuracy limit before loadStoredLocation, because that check reads it.
     */
    public LocationTracker(Context context) {
        try {
            accuracyLimit = SettingsStore.getInstance(context.getApplicationContext())
                    .getLocationAccuracyLimit();
        } catch (Exception ignored) {
            accuracyLimit = 9999;
        }
        this.context = context.getApplicationContext();
        currentLocation = loadStoredLocation(context);
    }

    public void requestLocation() {
        startLocationRequest(context, null);
    }

    public void requestLocation(LocationResultListener resultListener) {
        startLocationRequest(context, resultListener);
    }

    public void requestLocation(Context context) {
        startLocationRequest(context, null);
    }

    /**
     * Runs the whole request on a new thread, keeping the blocking waits below off the caller's
     * thread. The listener is stored on the instance, so a later request replaces an earlier one's
     * listener. Without a location permission, or with location turned off in settings, the
     * listener gets the current, possibly null, location at once.
     */
    public void startLocationRequest(final Context context, final LocationResultListener resultListener) {
         new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LocationTracker.this.resultListener = resultListener;
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {
                        notifyResultListener();
                        return;
                    }
                    if (!SettingsStore.getInstance(context).isLocationEnabled()) {
                        notifyResultListener();
                        return;
                    }
                    // Only one request proceeds at a time; a concurrent call returns without
                    // notifying its own listener.
                    synchronized (LocationTracker.this) {
                        if (requesting) {
                            return;
                        }
                        requesting = true;
                    }
                    if (currentLocation == null) {
                        currentLocation = loadStoredLocation(context);
                    }
                    // Fixes older than 120000 ms (two minutes) are discarded.
                    if (currentLocation != null && System.currentTimeMillis() - currentLocation.getTime() > 120000) {
                        currentLocation = null;
                    }
                    // A fresh fix within the accuracy limit is answered at once, without calling
                    // location services.
                    if (!cancelled && currentLocation != null && currentLocation.getAccuracy() < accuracyLimit) {
                        updateLocation(currentLocation);
                        requesting = false;
                        notifyResultListener();
                        return;
                    }
                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                    Task<Location> lastLocationTask = fusedLocationClient.getLastLocation();

                    // Polls the last-location task once a second and gives up after six one-second
                    // sleeps, when i reaches 6.
                    int i = 0;
                    while (!lastLocationTask.isComplete()) {
                        NetworkUtils.sleep(1000);
                        i++;
                        if (i > 5) {
                            break;
                        }
                    }
                    // Cleared before any fallback; startLocationUpdates sets it again once live
                    // updates begin.
                    requesting = false;

                     // A last-location task that is incomplete or failed, or whose result is null,
                     // falls back to live updates.
                     if (lastLocationTask.isSuccessful() && !cancelled) {
                        if (lastLocationTask.getResult() == null) {
                            startLocationUpdates(context);
                        } else {
                            Location location = lastLocationTask.getResult();
                             // With a current fix, the last known fix must beat it and be under
                             // two minutes old. Without one, it must be under two minutes old and
                             // within the accuracy limit.
                             if (currentLocation != null) {
                                if (isBetterLocation(location, currentLocation)) {
                                    if (System.currentTimeMillis() - location.getTime() < 120000) {
                                        updateLocation(location);
                                        notifyResultListener();
                                    } else {
                                        startLocationUpdates(context);
                                    }
                                } else {
                                    startLocationUpdates(context);
                                }
                            } else {
                                if (System.currentTimeMillis() - location.getTime() < 120000 &&
                                        location.getAccuracy() < accuracyLimit) {
                                    updateLocation(location);
                                    notifyResultListener();
                                } else {
                                    startLocationUpdates(context);
                                }
                            }
                        }
                    } else {
                        startLocationUpdates(context);
                    }
                } catch (Throwable t) {}

            }
        }).start();
    }

    /**
     * Returns the stored fix only when it is at most two minutes old and within the accuracy
     * limit. With a limit of 50, a 90-second-old fix at 30 m is returned, while a 150-second-old
     * fix is not.
     */
    private Location loadStoredLocation(Context context) {
        Location location = SettingsStore.getInstance(context).getStoredLocation();
        if (location != null && (System.currentTimeMillis() - location.getTime() > 120000 || location.getAccuracy() > accuracyLimit)) {
            return null;
        }
        return location;
    }

    /**
     * Synchronized on the same lock as the requesting check. It saves the fix only when a current
     * fix exists and the new one beats it. It then records the fix in lastKnownLocation, caches it
     * through LocationHelper on another thread, and finally makes it current.
     */
    private synchronized void updateLocation(final Location location) {
        if (currentLocation != null && context != null) {
            if (isBetterLocation(location, currentLocation)) {
                SettingsStore.getInstance(context).saveLocation(location);
            }
        }
        if (location != null) {
            lastKnownLocation = location;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationHelper.cacheLocation(context, location);
            }
        }).start();
         currentLocation = location;
    }

    public Location getLocation() {
        return currentLocation;
    }

    /**
     * Quits the handler thread, removes the callback and interrupts the watchdog, then notifies
     * the listener with the current fix. That fix is null if no update arrived after
     * startLocationUpdates cleared it, and each call notifies again.
     */
    public void stopLocationUpdates() {
        requesting = false;
        if (handlerThread != null) {
            handlerThread.quit();
        }
        if (locationClient != null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
        if (locationThread != null) {
            locationThread.interrupt();
        }
        notifyResultListener();
    }

    private void notifyResultListener() {
        if (resultListener != null) {
            resultListener.onLocationFound(getLocation());
        }
    }

    /**
     * Runs on the handler thread's looper. Each fix in the batch that beats the current one
     * replaces it and is saved; once any fix is current, updates stop and the listener is
     * notified.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty()) {
                return;
            }
            for (Location location : locations) {
                if (isBetterLocation(location, currentLocation)) {
                    updateLocation(location);
                    SettingsStore.getInstance(context).saveLocation(currentLocation);
                }
            }
            if (currentLocation != null) {
                stopLocationUpdates();
            }
        }
    };

   /**
    * Clears the current fix and picks balanced-power priority on Wi-Fi, high accuracy otherwise,
    * with updates every 3 s and as often as every 100 ms. It waits about six seconds for a
    * settings check. It then starts a watchdog and a HandlerThread and registers the callback on
    * that thread's looper.
    */
   private void startLocationUpdates(final Context context) {
        currentLocation = null;
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        if (NetworkUtils.isWifiConnected(context)) {
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        }
        LocationRequest locationRequest = new LocationRequest();
        int interval = 3000;
        int fastestInterval = 100;
        locationRequest.setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priority);
        // The settings check uses balanced-power priority whatever update priority was chosen
        // above.
        LocationRequest settingsCheckRequest = new LocationRequest();
        settingsCheckRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(settingsCheckRequest);
        SettingsClient client = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
        int i = 0;
        while (!task.isComplete()) {
            NetworkUtils.sleep(1000);
            i++;
            if (i > 5) {
                break;
            }
        }
        try {
            if (task.isComplete()) {
                // getResult(ApiException.class) rethrows a failed check as ApiException, which
                // stops updates below; a check that has not finished in time lets updates start
                // anyway.
                LocationSettingsResponse response = task.getResult(ApiException.class);
            }
            requesting = true;
            try {
                // stops the updates after one minute
                locationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks once a second. An interrupt from stopLocationUpdates lands during
                        // sleep, and the catch sets the flag again so the loop test sees it and
                        // exits.
                        long callTime = System.currentTimeMillis();
                        while (!Thread.interrupted()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            if (System.currentTimeMillis() - callTime > 60000) {
                                stopLocationUpdates();
                                break;
                            }
                        }
                    }
                });
                locationThread.start();
                handlerThread = new HandlerThread("location_request_thread");
                handlerThread.start();
                // Spins until both threads are running, so that getLooper below is called on a
                // started HandlerThread.
                while (!locationThread.isAlive() || !handlerThread.isAlive()) {

                }
                locationClient = LocationServices.getFusedLocationProviderClient(context);
                requestTime = System.currentTimeMillis();
                locationClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
            } catch (Throwable t) {
                // If registration throws, requesting is cleared so that a later request can start.
                requesting = false;
            }
        } catch (ApiException exception) {
            int statusCode = exception.getStatusCode();
            // Every status code is handled the same way: updates stop and the listener is
            // notified.
            switch (statusCode) {
                default:
                    stopLocationUpdates();
            }
        } catch (Exception e) {
            stopLocationUpdates();
        }
    }

     /**
      * A fix less precise than the accuracy limit loses, and with no current fix only being under
      * two minutes old counts. Otherwise a fix over two minutes newer wins and one over two
      * minutes older loses. Inside that window it wins if it is more accurate, if it is newer and
      * not less accurate, or if it is newer, at most 200 m less accurate and from the same
      * provider. For example, a fix 30 s newer and 50 m worse wins only with the same provider.
      */
     public boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location.getAccuracy() > accuracyLimit) {
            return false;
        }
        final int TWO_MINUTES = 1000 * 60 * 2;
         if (currentBestLocation == null) {
            if (System.currentTimeMillis() - location.getTime() < TWO_MINUTES) {
                return true;
            }
            return false;
        }
        // The accuracy difference is truncated to int, so a 0.7 m difference counts as equal
        // accuracy.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        boolean isNewer = timeDelta > 0;

         if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
         if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

     /**
      * Null-safe provider comparison in which two nulls count as equal.
      */
     private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Reverse-geocodes with the US locale, takes the locality of the first address and passes it
     * through NetworkUtils.escapeUnicode. It returns null for a null location, when nothing is
     * found, or when the geocoder throws NullPointerException or IOException.
     */
    public String getCityName(Location loc) {
        String city = null;
        try {
            if (loc != null) {
                Geocoder geocoder = new Geocoder(context, Locale.US);
                List<Address> addresses = null;
                addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    city = addresses.get(0).getLocality();
                    if (city != null && !city.isEmpty()) {
                        city = NetworkUtils.escapeUnicode(city);
                    }
                }
            }
        } catch (NullPointerException e) {

        } catch (IOException e) {

        }
        return city;
    }

    public String getCountryCode(Location loc) {
        return resolveCountryCode(loc, false);
    }

    /**
     * Geocodes a location to a country code unless forceLocationFromServerOnly is true, then falls
     * back to the telephony network country in upper case. getCountryCode passes false.
     */
    public String resolveCountryCode(Location inputLocation, boolean forceLocationFromServerOnly) {
        String cc = null;
        try {
            if (!forceLocationFromServerOnly) {
                try {

                    Location loc = inputLocation != null ? inputLocation : getLocation();
                    boolean locationAvail = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED;

                    // Only when no location is known, both location permissions are granted and
                    // this is not the main thread, it starts a request and polls getLocation once
                    // a second for up to eight tries. It then stops updates, which also notifies
                    // any stored listener.
                    if (loc == null && locationAvail && Looper.myLooper() != Looper.getMainLooper()) {
                        requestLocation();
                        int i = 0;
                        while (i < 8) {
                            loc = getLocation();
                            if (loc != null) {
                                break;
                            }
                            NetworkUtils.sleep(1000);
                            i++;
                        }
                        stopLocationUpdates();
                    }

                    if (loc != null) {
                        Geocoder geocoder = new Geocoder(context, Locale.US);
                        List<Address> addresses = null;
                        addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            String addressCountryCode = addresses.get(0).getCountryCode();
                            // Accepts only a non-empty code of at most two characters that is not
                            // all digits.
                            if (!addressCountryCode.isEmpty() && addressCountryCode.length() <= 2 && !TextUtils.isDigitsOnly(addressCountryCode)) {
                                cc = addressCountryCode;
                            }
                        }
                    }
                } catch (NullPointerException e) {

                } catch (IOException e) {

                } catch (Exception e) {
                }
            }
            if (cc == null) {
                // Fall back to the country of the mobile network.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null) {
                        // An empty network country stays an empty string, so the method returns it
                        // rather than null.
                        cc = telephonyManager.getNetworkCountryIso().toUpperCase();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable t) {

        }
        return cc;
    }
}
