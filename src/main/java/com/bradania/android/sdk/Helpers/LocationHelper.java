/*
 * Gets device locations for passive measurements and caches them per connected Wi-Fi access point.
 * requestLocation picks a source. With permission and location services enabled, it starts fused
 * provider updates on a background HandlerThread when Play services are available and passive
 * provider updates when they are not. Otherwise it runs a single Wi-Fi-scan geolocation on a new
 * thread. Each fix is filtered by isValidLocation, whose accuracy and age limits are static fields
 * of PassiveMeasurementsService loaded from remote config in the constructor. handleLocation then
 * throttles the fix, stores it under the current BSSID on another thread and passes it to the
 * listener. stopUpdates removes whichever subscriptions were started.
 */
package com.bradania.android.sdk.Helpers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LocationRecord;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("MissingPermission")
public class LocationHelper {
    /**
     * Always the application context, so the helper does not keep an Activity alive.
     */
    Context context;
    /**
     * Created by startFusedUpdates; its looper delivers the fused callbacks, and stopUpdates quits
     * it.
     */
    HandlerThread handlerThread;
    FusedLocationProviderClient fusedClient;

    LocationManager locationManager = null;
    LocationListener passiveListener = null;
    /**
     * Throttling state read and written only by handleLocation; lastUpdateTime starting at 0 lets
     * the first fix through.
     */
    Location lastLocation = null;
    long lastUpdateTime = 0;
    /**
     * handleLocation drops a fix that arrives within 10 s of the last one and lies closer than
     * this many meters to it.
     */
    int minDistanceMeters = 5;

    public interface LocationUpdateListener {
        /**
         * In the shown code active is always false.
         */
        void onLocation(Location location, boolean active);
    }
    public LocationHelper(Context context) {
        this.context = context.getApplicationContext();

        //load remote config
        try {
            // Any failure while loading or reading the config leaves the
            // PassiveMeasurementsService fields at whatever values they already held.
            Config config = ProbeHelper.loadConfig(context, null);
            if (config != null &&
                    config.getSettings() != null &&
                    config.getSettings().getPassiveMeasurement() != null) {

                // Wi-Fi geolocation is enabled only when the config value is exactly 1;
                // geolocateByWifi returns null while this is false.
                PassiveMeasurementsService.enabled =
                        config.getSettings().getPassiveMeasurement().getUseMLS(context) == 1;
                PassiveMeasurementsService.locationWaitSeconds =
                        config.getSettings().getPassiveMeasurement().getMaxValidLocationTime(context);
                PassiveMeasurementsService.sampleLimit =
                        config.getSettings().getPassiveMeasurement().getMinValidLocationAccuracy(context);
                PassiveMeasurementsService.locationMaxAgeSeconds =
                        config.getSettings().getPassiveMeasurement().getActiveLocationRequestInterval(context);
            }
        } catch (Exception ignored) {
        }
    }
    LocationUpdateListener listener = null;

    /**
     * Returns true when live updates were started and false when only the one-off Wi-Fi lookup was
     * launched; fixes from either path reach the listener through handleLocation.
     */
    public boolean requestLocation() {
        if (hasLocationPermission(context) && isLocationEnabled(context)) {
            if (isPlayServicesAvailable())
                startFusedUpdates();
            else
                startPassiveUpdates();

            return true;
        } else {
            // cached or Wi-Fi based location
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Location loc = getLocation();
                    if (isValidLocation(loc)) {
                        handleLocation(loc);
                    }
                }
            }).start();
            return false;
        }
    }

    public Location getLocation() {
        return geolocateByWifi(false);
    }

    @SuppressLint("MissingPermission")
    public Location geolocateByWifi(boolean force) {
        try {

            // It sleeps and makes a synchronous HTTP call, so it refuses to run on the main
            // thread.
            if (Looper.myLooper() == Looper.getMainLooper())
                return null;

            if (!PassiveMeasurementsService.enabled)
                return null;

            context = context.getApplicationContext();

            Location location = fromJson(SettingsStore.getInstance(context).getLastLocationJson());

            // A stored fix younger than 1000*60*30 = 1,800,000 ms (30 minutes) is reused unless
            // force is set; unparseable stored JSON yields time 0 and so always fails this test.
            if (!force && location != null && location.getTime() > System.currentTimeMillis() - 1000 * 60 * 30)
                return location;  // cached

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Starts a scan and then waits a fixed 5 s, polling in 1 s sleeps, instead of waiting
            // for a scan-complete broadcast.
            wifiManager.startScan();

            long endTime = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < endTime) {
                NetworkUtils.sleep(1000);
            }

            JSONArray wifis = new JSONArray();

            try {
                // No visible access points means nothing to send, so it returns null without a
                // request.
                if (wifiManager.getScanResults().isEmpty())
                    return null;

                // Each AP contributes its BSSID and signal level in dBm; if reading the results
                // throws, the array keeps what it has so far and is still sent.
                for (ScanResult ap : wifiManager.getScanResults()) {
                    JSONObject json = new JSONObject();
                    json.put("macAddress", ap.BSSID);
                    json.put("signalStrength", ap.level);
                    wifis.put(json);
                }
            } catch (Exception e) {

            }

            JSONObject geolocate = new JSONObject();
            geolocate.put("wifiAccessPoints", wifis);

            Response response = HttpHelper.postSync("https://location.services.mozilla.com/v1/geolocate?key=test", geolocate.toString());
            // Any non-200 status returns null; the body is read only on success.
            if (response.code() != 200) {
                response.close();
                return null;
            }

            JSONObject responseJson = new JSONObject(response.body().string());

            double lat = responseJson.getJSONObject("location").getDouble("lat");
            double lng = responseJson.getJSONObject("location").getDouble("lng");
            float accuracy = (float) responseJson.getDouble("accuracy");

            // The result is stamped with the current wall clock and elapsed-realtime time, so
            // isValidLocation measures its age from now.
            Location loc = new Location("MLS");
            loc.setAccuracy(accuracy);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setTime(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            }
            // Stored as the last location, which the 30-minute cache check above reads on the next
            // call.
            SettingsStore.getInstance(context).saveLastLocation(toJson(loc).toString());

            return loc;

        } catch (Exception e) {
            // Any failure, such as JSON parsing, a missing field or an HTTP exception, returns
            // null.
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    public static boolean hasLocationPermission(Context context) {
        // Both fine and coarse permission must be granted; either one alone counts as no
        // permission.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True if the GPS or network provider is on; a provider whose check throws counts as disabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        return gps_enabled || network_enabled;
    }

    @SuppressLint("MissingPermission")
    private void startPassiveUpdates() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        passiveListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location == null)
                    return;

                if (isValidLocation(location)) {
                    handleLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // The passive provider requests no fixes of its own; it reports fixes other clients cause,
        // here at most every 1000 ms and after 5 m of movement.
        locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER,
                1000,
                5.0f,
                passiveListener);
    }

    @SuppressLint("MissingPermission")
    private void startFusedUpdates() {
        // A new thread is started on every call, and stopUpdates quits only the most recent one.
        handlerThread = new HandlerThread("location_request_thread");
        handlerThread.start();
        fusedClient = LocationServices.getFusedLocationProviderClient(context);

        // The last known fix is delivered first, so the listener can get a location before any
        // update arrives.
        fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location == null)
                    return;

                if (isValidLocation(location)) {
                    handleLocation(location);
                }
            }
        });

        // PRIORITY_NO_POWER means this request triggers no location work itself and only receives
        // fixes produced for other requests, at most one per 1000 ms.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setFastestInterval(1000)
                .setPriority(LocationRequest.PRIORITY_NO_POWER);

        //noinspection StatementWithEmptyBody
        while (!handlerThread.isAlive()) {
        }

        // getLooper returns null for a thread that is not alive, hence the spin before it; the
        // callbacks then run on handlerThread.
        fusedClient.requestLocationUpdates(locationRequest, locationCallback, handlerThread.getLooper());
    }

    /**
     * One callback instance is kept in a field so that stopUpdates can pass the same object to
     * removeLocationUpdates.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // A result can batch several fixes; each valid one passes through handleLocation in
            // order, so the throttle keeps the earliest.
            List<Location> locations = locationResult.getLocations();
            if (locations.isEmpty())
                return;

            for (Location location : locations) {
                if (isValidLocation(location)) {
                    handleLocation(location);
                }
            }
        }
    };

    public void setListener(LocationUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Trace with minDistanceMeters 5: a fix 7 s after the last one and 3 m away is dropped. At 7 s
     * and 8 m away it passes both checks. At 3 s and 20 m away it passes the distance check but is
     * dropped by the 5 s rule.
     */
    private void handleLocation(Location location) {
        if (listener == null)
            return;

        // distanceBetween writes the distance in meters into result[0]; the other slots hold
        // bearings and are unused.
        if (location != null && lastLocation != null && System.currentTimeMillis() - lastUpdateTime < 10000) {
            // less than 10 seconds from last update
            float[] result = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude(), result);
            if (result[0] < minDistanceMeters) {
                //less than 5 meters
                return;
            }
        }

        // Applies regardless of distance: no two fixes reach the listener less than 5 s apart.
        if (System.currentTimeMillis() - lastUpdateTime < 5000)
            return;

        // The timestamp is updated before caching and the listener call, so a fix arriving
        // meanwhile is measured against this one.
        lastUpdateTime = System.currentTimeMillis();

        // cacheLocation can block for about 3 s in getCurrentBssid and writes to the database, so
        // it runs off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LocationHelper.cacheLocation(context, location);
            }
        }).start();

        // A copy is kept so later changes to the delivered object do not move the reference point
        // for the distance check.
        lastLocation = new Location(location);
        listener.onLocation(location, false);
    }

    /**
     * Each step is guarded, so this can be called whether fused updates, passive updates or
     * neither were started.
     */
    public void stopUpdates() {
        if (fusedClient != null) {
            fusedClient.removeLocationUpdates(locationCallback);
        }

        if (locationManager != null && passiveListener != null) {
            locationManager.removeUpdates(passiveListener);
        }

        if (handlerThread != null)
            handlerThread.quit();
    }

    private boolean isPlayServicesAvailable() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
    }

    /**
     * Returns null only for a null location; if a put throws, the object holds the keys written so
     * far.
     */
    public static JSONObject toJson(Location location) {

        if (location == null)
            return null;

        JSONObject json = new JSONObject();

        try {

            json.put("Time", location.getTime());
            // Coordinates are rounded with 5 as the digits argument, accuracy with 2 and speed
            // with 4, so a fix read back with fromJson may differ slightly.
            json.put("Latitude", NetworkUtils.roundDouble(location.getLatitude(), 5));
            json.put("Longitude", NetworkUtils.roundDouble(location.getLongitude(), 5));
            json.put("Accuracy", NetworkUtils.roundDouble(location.getAccuracy(), 2));
            json.put("Provider", location.getProvider());
            json.put("Speed", NetworkUtils.roundDouble(location.getSpeed(), 4));

            // Altitude is written only when present and non-zero, and fromJson never reads it
            // back.
            if (location.hasAltitude() && location.getAltitude() != 0) {
                json.put("Altitude", NetworkUtils.roundDouble(location.getAltitude(), 2));
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                json.put("ElapsedRealtimeNanos", location.getElapsedRealtimeNanos());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                json.put("SpeedAccMps", NetworkUtils.roundDouble(location.getSpeedAccuracyMetersPerSecond(), 4));
            }
        } catch (Exception ignored) {
        }

        return json;
    }

    /**
     * Only null or empty input returns null; malformed JSON still returns a Location with provider
     * "NONE" and default fields.
     */
    public static Location fromJson(String locString) {
        if (locString == null || locString.isEmpty()) {
            return null;
        }

        // "NONE" stays as the provider when the JSON has no "Provider" key, and missing keys leave
        // the Location defaults, such as time 0.
        Location loc = new Location("NONE");
        try {
            JSONObject jsonObject = new JSONObject(locString);

            if (jsonObject.has("Provider")){
                loc.setProvider(jsonObject.getString("Provider") );
            }

            if (jsonObject.has("Time")){
                loc.setTime(jsonObject.getLong("Time") );
            }

            if (jsonObject.has("Latitude")){
                loc.setLatitude(jsonObject.getDouble("Latitude"));
            }

            if (jsonObject.has("Longitude")){
                loc.setLongitude(jsonObject.getDouble("Longitude"));
            }

            if (jsonObject.has("Accuracy")){
                loc.setAccuracy((float) jsonObject.getDouble("Accuracy"));
            }

            if (jsonObject.has("Speed")){
                loc.setSpeed((float) jsonObject.getDouble("Speed"));
            }

            // Speed accuracy and elapsed time are restored only on API levels that have the
            // matching setters, mirroring toJson.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (jsonObject.has("SpeedAccMps")) {
                    loc.setSpeedAccuracyMetersPerSecond((float) jsonObject.getDouble("SpeedAccMps"));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (jsonObject.has("ElapsedRealtimeNanos")) {
                    loc.setElapsedRealtimeNanos(jsonObject.getLong("ElapsedRealtimeNanos"));
                }
            }
        }
        catch (Exception ignored) {

        }
        return loc;
    }

    /**
     * A fix is valid when its accuracy is below sampleLimit and its age is below
     * locationWaitSeconds seconds; with a limit of 60, a 45 s old fix passes and a 61 s old one
     * fails.
     */
    public boolean isValidLocation(Location location) {
        if (location == null)
            return false;
        long age;
        // Elapsed realtime is unaffected by wall-clock changes; a value of 0, such as from JSON
        // without that key, falls back to the fix's wall-clock time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && location.getElapsedRealtimeNanos() != 0) {
            age = TimeUnit.MILLISECONDS.convert(SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos(), TimeUnit.NANOSECONDS);
        } else {
            age = System.currentTimeMillis() - location.getTime();
        }
        return location.getAccuracy() < PassiveMeasurementsService.sampleLimit
                && age < PassiveMeasurementsService.locationWaitSeconds * 1000;
    }

    /**
     * Tries three sources in order: the gateway MAC from NetworkUtils, the BSSID last stored in
     * PassiveMeasurementsService, and a NETWORK_STATE_CHANGED broadcast. It returns null when
     * Wi-Fi is not connected or nothing is found.
     */
    public static String getCurrentBssid(Context context) {

        try {
            if (!NetworkUtils.isWifiConnected(context))
                return null;

            String result = NetworkUtils.getGatewayMacAddress(context);
            if (result == null) {
                if (PassiveMeasurementsService.currentBssid != null) {
                    result = PassiveMeasurementsService.currentBssid;
                } else {
                    // A one-element array lets the anonymous receiver set a value that the
                    // enclosing method reads after the wait.
                    final String[] broadcastBssid = {null};
                    BroadcastReceiver receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {

                            try {
                                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                                broadcastBssid[0] = wifiInfo.getBSSID();
                            } catch (Exception ignored) {

                            }
                        }
                    };
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                    context.registerReceiver(receiver, intentFilter);
                    try {
                        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        // reconnect makes the system send a network-state broadcast carrying
                        // WifiInfo, which the receiver reads during the fixed 3 s sleep.
                        wifiMgr.reconnect();

                        Thread.sleep(3000);
                    } catch (Exception ignored) {

                    } finally {
                        // The receiver is unregistered even if the sleep is interrupted, so each
                        // call leaves no registration behind.
                        context.unregisterReceiver(receiver);
                    }

                    if (broadcastBssid[0] != null) {
                        result = broadcastBssid[0];
                        // Stored in the static field so later calls take the second branch and
                        // skip the 3 s wait.
                        PassiveMeasurementsService.currentBssid = result;
                    }
                }
            }
            return result;
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Returns the fix stored under the current BSSID, null for records marked "IGNORE" (any letter
     * case), and null on any failure.
     */
    public static Location getCachedLocation(Context context) {
        try {
            context = context.getApplicationContext();
            String bssid = getCurrentBssid(context);
            if (bssid == null)
                return null;

            LocationRecord record = AppDatabase.getInstance(context).locationDao().findByBssid(bssid);
            if (record != null) {
                Location location = fromJson(record.locationJson);
                if (location != null && location.getProvider().toUpperCase().contentEquals("IGNORE"))
                    return null;

                return location;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Stores fixes with accuracy of 200 m or better under the current BSSID. A first fix for an
     * access point is stored with a "_DB" provider suffix. A later fix whose coordinates, after
     * roundDouble with 2 as the digits argument, match the stored ones rewrites it. One that
     * differs marks the BSSID "IGNORE", and this code never clears that mark.
     */
    public static void cacheLocation(Context context, Location location) {
        if (location == null || context == null)
            return;

        try {
            if (location.getAccuracy() > 200)
                return;

            String bssid = getCurrentBssid(context);
            if (bssid == null)
                return;

            AppDatabase db = AppDatabase.getInstance(context);
            LocationRecord record = db.locationDao().findByBssid(bssid);
            boolean markAsIgnore = false;

            if (record != null) {
                Location cachedLocation = fromJson(record.locationJson);
                if (cachedLocation != null) {
                    // Once marked, a BSSID is never updated again here, and getCachedLocation
                    // returns null for it.
                    if (cachedLocation.getProvider().toUpperCase().contentEquals("IGNORE"))
                        return;

                    if (location.getAccuracy() <= 200) {
                        double lat = NetworkUtils.roundDouble(cachedLocation.getLatitude(), 2);
                        double lng = NetworkUtils.roundDouble(cachedLocation.getLongitude(), 2);

                        double newLat = NetworkUtils.roundDouble(location.getLatitude(), 2);
                        double newLng = NetworkUtils.roundDouble(location.getLongitude(), 2);

                        if (lat != newLat || lng != newLng) {
                            markAsIgnore = true;
                        }
                    } else {
                        return;
                    }
                } else {
                    // A record whose JSON is null or empty yields no cached location, and the
                    // method returns without writing.
                    return;
                }
            }

            Location newLoc = new Location(location);
            // Marking keeps the new coordinates but changes the provider, which is what
            // getCachedLocation and the check above look for.
            if (markAsIgnore) {
                newLoc.setProvider("IGNORE");
                NetworkUtils.logFirebaseEvent(context, "MHT_loc_marked_ignore");
            } else {
                String provider = newLoc.getProvider();
                // The suffix is added only once: "MLS" becomes "MLS_DB", and a provider already
                // containing "DB" is left as it is.
                if (!provider.contains("DB"))
                    newLoc.setProvider(provider + "_DB");
            }


            record = new LocationRecord();
            record.bssid = bssid;
            record.locationJson = toJson(newLoc).toString();
            // The new record is passed to the DAO's insert whether or not a record for this BSSID
            // was found.
            db.locationDao().insert(record);

        } catch (Exception ignored) {
        }
    }
}
