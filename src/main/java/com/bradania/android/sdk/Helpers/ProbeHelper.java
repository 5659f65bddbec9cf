package com.bradania.android.sdk.Helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.gson.Gson;
import com.bradania.android.sdk.data.DebugCounters;
import com.bradania.android.sdk.data.GeofenceTestAction;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.data.remoteconfig.Command;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.bradania.android.sdk.data.remoteconfig.ExGeofence;
import com.bradania.android.sdk.data.remoteconfig.IgnoreArea;
import com.bradania.android.sdk.data.remoteconfig.Job;
import com.bradania.android.sdk.data.remoteconfig.LocationArea;
import com.bradania.android.sdk.data.remoteconfig.MaxMobileMbPerApp;
import com.bradania.android.sdk.data.remoteconfig.NamedExGeofence;
import com.bradania.android.sdk.network.DebugLogManager;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.SettingsStore;
import com.bradania.android.sdk.speedtest.CommandRunner;
import com.bradania.android.sdk.speedtest.ProbeRequest;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Loads the remote probe config and runs the configured probe commands for the current location
 */
public class ProbeHelper  {

    private Context appContext;
    private String packageName;
    private ProbeCallback callback;
    private Config config;

    public static Location cachedLocation;

    /**
     * Moves a point by a number of metres north and east on a sphere of radius 6378137 m. The east
     * step is divided by cos(latitude), so it grows without bound near the poles. Example: 1000 m
     * north adds about 0.008983 degrees of latitude.
     */
    public static double[] offsetLatLng(double latitude, double longitude, long numberNorth, long numberEast) {
        double radiusOfEarth = 6378137; // Earth's radius in meters
        double newLatitude = latitude + (numberNorth* 1.0/ radiusOfEarth) * (180 / Math.PI);
        double newLongitude = longitude + (numberEast* 1.0/ radiusOfEarth) * (180 / Math.PI) / Math.cos(latitude * Math.PI / 180);
        return new double[]{newLatitude, newLongitude};
    }

    /**
     * Inverse of offsetLatLng: gives the rounded north and east distances in metres from the first
     * point to the second, using the first point's latitude for the east scale.
     */
    public static long[] latLngToMeters(double lat1, double lon1, double lat2, double lon2) {
        double earthRadius = 6378137.0;  // Earth's radius in meters
        double degreesPerRadian = 180 / Math.PI;

        // Calculate distances along the surface
        long northDistance = Math.round((lat2 - lat1) / degreesPerRadian * earthRadius);
        // Dividing by degreesPerRadian / cos(lat1) is the same as multiplying the longitude
        // difference in radians by cos(lat1).
        long eastDistance = Math.round((lon2 - lon1) / (degreesPerRadian / Math.cos(lat1 * Math.PI / 180)) * earthRadius);

        return new long[]{ northDistance, eastDistance};
    }

    private void setContext(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private Context getAppContext() {
        return this.appContext;
    }

    public void setCallback(ProbeCallback callback) {
        this.callback = callback;
    }

    /**
     * Start point of the class, validates the location and processes the remote config
     */
    public void refresh(Context caller, Location location) {
        setContext(caller);
        cachedLocation = location;
        packageName = caller.getApplicationContext().getPackageName();

        LocationTracker tracker = new LocationTracker(caller);
        if (cachedLocation != null) {
            if (!tracker.isBetterLocation(cachedLocation, null)) {
                cachedLocation = null;
            }
        }

        if (cachedLocation == null) {
            tracker.requestLocation(new LocationTracker.LocationResultListener() {
                @Override
                public void onLocationFound(Location location) {
                    cachedLocation = location;
                    processConfig();
                }
            });
        } else {
            processConfig();
        }
    }

    private void processConfig() {
        try {

            // Before giving up, falls back to LocationHelper's fresh fix and then its cached
            // location. With neither, the callback finishes without probing.
            if (cachedLocation == null) {
                LocationHelper locationHelper = new LocationHelper(appContext);
                Location location = locationHelper.getLocation();
                boolean foundNewLocation = locationHelper.isValidLocation(location);
                boolean usingCachedLocation = LocationHelper.getCachedLocation(appContext) != null;

                if (foundNewLocation) {
                    cachedLocation = location;
                } else if (usingCachedLocation) {
                    cachedLocation = LocationHelper.getCachedLocation(appContext);
                }

                if (cachedLocation == null) {
                    notifyFinished();
                    return;
                }
            }

            Config config = loadConfig(getAppContext(), cachedLocation);

            if (config == null) {
                notifyFinished();
                return;
            }

            this.config = config;

            // Group test areas by job
            HashMap<String, List<ExGeofence>> groupedPoints = groupPointsByRegion(config);

            for (Map.Entry<String, List<ExGeofence>> entry : groupedPoints.entrySet()) {
                List<ExGeofence> points = entry.getValue();
                if (points == null) continue;

                ExGeofence insideRadius = null;
                // A job with no test areas is processed everywhere. processRegion saves the first
                // location as the grid anchor when none is stored.
                if (points.isEmpty()) {
                    // No geofence location check, always execute
                    processRegion(entry.getKey(), config);
                    continue;
                } else {
                    for (ExGeofence point : points) {
                        if (isWithinRange(point, cachedLocation)) {
                            insideRadius = point;
                            break;
                        }
                    }
                    // Leaving all test areas drops the stored anchor, so re-entering starts a new
                    // grid around the entry point.
                    if (insideRadius == null) {
                        // Out of limit, remove from saved if any
                        removeRegion(entry.getKey());
                        continue;
                    } else {
                        // Inside geofence radius, retest
                        Location storedLocation = getStoredLocation(entry.getKey());
                        if (storedLocation == null) {
                            // First time inside radius, save the reference location
                            saveLocation(entry.getKey(), cachedLocation);
                        }
                    }
                }

                Job foundJob = null;
                if (config.getJobs() != null && !config.getJobs().isEmpty()) {
                    for (Job job : config.getJobs()) {
                        if (!job.getId().contentEquals(entry.getKey())) continue;
                        foundJob = job;
                        break;
                    }
                }

                // A job id with no matching job, for example from duplicate ids, is skipped.
                if (foundJob == null) continue;

                // Check if not inside ignore area
                boolean insideIgnore = false;
                if (foundJob.getIgnoreAreas() != null && !foundJob.getIgnoreAreas().isEmpty()) {
                    for (IgnoreArea area : foundJob.getIgnoreAreas()) {
                        // Create points
                        ExGeofence avoidPoint = new ExGeofence("", area.getLatitude(), area.getLongitude(), area.getRadius());
                        if (isWithinRange(avoidPoint, cachedLocation)) {
                            insideIgnore = true;
                            break;
                        }
                    }
                }

                if (insideIgnore) {
                    continue;
                }

                // Always non-null here after the save above, unless the store failed to persist
                // it.
                Location anchor = getStoredLocation(entry.getKey());
                if (anchor == null) continue;

                NamedExGeofence cell = createCell(foundJob.getId(), anchor.getLatitude(), anchor.getLongitude(), cachedLocation.getLatitude(), cachedLocation.getLongitude(), foundJob.getGridSize());

                if (cell == null) continue;

                // Acquire wake lock for 2 minutes max
                NetworkUtils.acquireWakeLock(appContext, 2 * 60 * 1000L);

                // A per-app limit matching this package overrides the global mobile MB limit. A
                // null getMaxMobileMB() throws on unboxing into the long parameter, and the outer
                // catch then stops the remaining jobs.
                Long maxMobileForApp = config.getMaxMobileMB();
                if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
                    String packageName = appContext.getPackageName();
                    for (MaxMobileMbPerApp appLimit : config.getMaxMobileMBPerApp()) {
                        if (packageName.contentEquals(appLimit.getAppId()) && appLimit.getLimit() != null) {
                            maxMobileForApp = appLimit.getLimit();
                            break;
                        }
                    }
                }

                scheduleProbes(foundJob, cell, maxMobileForApp);
            }
        } catch (Throwable throwable) {
        }

        // Always reached, including after any Throwable, so the callback fires exactly once per
        // processConfig run.
        notifyFinished();
    }

    /**
     * Loads config from SP and checks if need to update, start download if needed
     */
    public static Config loadConfig(Context caller, Location location) {
        Config config = null;
        try {
            caller = caller.getApplicationContext();
            if (location == null) {
                // A null location falls back to LocationTracker.lastKnownLocation, which may also
                // be null; downloadConfig then returns null when no country can be resolved.
                location = LocationTracker.lastKnownLocation;
            }

            config = SettingsStore.getInstance(caller).getConfig();
            if (config != null) {
                boolean loadedNew = false;
                if (config.getCountryCode() != null && !config.getCountryCode().isEmpty()) {
                    LocationTracker tracker = new LocationTracker(caller);
                    String currentCountryCode = tracker.getCountryCode(location);
                    if (currentCountryCode != null && !currentCountryCode.isEmpty()) {
                        // A config saved for another country is replaced at once. loadedNew stops
                        // a second download in the same call.
                        if (!currentCountryCode.toUpperCase().contentEquals(config.getCountryCode().toUpperCase())) {
                            loadedNew = true;
                            config = downloadConfig(caller, location);
                        }
                    }
                }
                long lastCheck = SettingsStore.getInstance(caller).getConfigTimestamp();

                // Re-download when the check interval has elapsed and no new config was just loaded
                if (!loadedNew && lastCheck + config.getCheckInterval() * 1000L < System.currentTimeMillis()) {
                    config = downloadConfig(caller, location);
                }
            } else {
                // Config not exists
                // Check last attempt time to prevent multiple downloads if no config exist
                long lastAttempt = SettingsStore.getInstance(caller).getLastConfigAttempt();
                // With no stored config, a new download is attempted at most once per 24 hours.
                // The attempt time is saved only when the server answers with
                // FileNotFoundException.
                if (lastAttempt + 24 * 60 * 60 * 1000L < System.currentTimeMillis()) {
                    config = downloadConfig(caller, location);
                }
            }
        } catch (Exception exception) {
        }
        // Runs even when loading failed, so the mobile limit is applied from any config obtained.
        try {
            if (config != null && config.getMaxMobileMBPerApp() != null) {
                int mb = config.getMobileLimit(caller);
                SettingsStore.getInstance(caller.getApplicationContext()).setMobileUsage(mb);
            }
        } catch (Exception ex) {

        }
        return config;
    }

    private void processRegion(String key, Config config) {
        Job foundJob = null;
        for (Job job : config.getJobs()) {
            if (!job.getId().contentEquals(key)) continue;
            foundJob = job;
            break;
        }

        if (foundJob == null) return;

        // Check if not inside ignore area
        boolean insideIgnore = false;
        if (foundJob.getIgnoreAreas() != null && !foundJob.getIgnoreAreas().isEmpty()) {
            for (IgnoreArea area : foundJob.getIgnoreAreas()) {
                // Create points
                ExGeofence avoidPoint = new ExGeofence("", area.getLatitude(), area.getLongitude(), area.getRadius());
                if (isWithinRange(avoidPoint, cachedLocation)) {
                    insideIgnore = true;
                    break;
                }
            }
        }

        if (insideIgnore) return;

        Location anchor = getStoredLocation(key);
        if (anchor == null) {
            // Save center of this cell now
            saveLocation(key, cachedLocation);
            anchor = cachedLocation;
        }

        NamedExGeofence cell = createCell(foundJob.getId(), anchor.getLatitude(), anchor.getLongitude(), cachedLocation.getLatitude(), cachedLocation.getLongitude(), foundJob.getGridSize());

        if (cell == null) return;

        Long maxMobileForApp = config.getMaxMobileMB();
        if (config.getMaxMobileMBPerApp() != null && !config.getMaxMobileMBPerApp().isEmpty()) {
            String packageName = appContext.getPackageName();
            for (MaxMobileMbPerApp appLimit : config.getMaxMobileMBPerApp()) {
                if (packageName.contentEquals(appLimit.getAppId()) && appLimit.getLimit() != null) {
                    maxMobileForApp = appLimit.getLimit();
                    break;
                }
            }
        }

        scheduleProbes(foundJob, cell, maxMobileForApp);
    }

    /**
     * Strict less-than: a point exactly at the radius counts as outside.
     */
    private boolean isWithinRange(ExGeofence point, Location target) {
        float[] results = new float[3];
        Location.distanceBetween(point.getLatitude(), point.getLongitude(),
                target.getLatitude(), target.getLongitude(), results);
        return Math.abs(results[0]) < point.getRadius();
    }

    private static Config downloadConfig(Context caller, Location location) {
        String finalUrl;
        if (caller == null) return null;

        caller = caller.getApplicationContext();
        LocationTracker tracker = new LocationTracker(caller);
        String countryCode = tracker.getCountryCode(location);
        // Configs are per country. Without a country code there is no URL to fetch.
        if (countryCode == null || countryCode.isEmpty()) return null;
        finalUrl = HttpHelper.route(String.format(Locale.US, "https://sdkconfig.example/config-%s.json", countryCode.toLowerCase()));

        try {
            HashMap<String, String> queryParams = buildQueryParams(caller);
            if (!queryParams.isEmpty()) {
                HttpUrl.Builder urlBuilder = HttpUrl.parse(finalUrl).newBuilder(finalUrl);
                for (String key : queryParams.keySet()) {
                    urlBuilder.addQueryParameter(key, queryParams.get(key));
                }
                finalUrl = urlBuilder.build().toString();
            }
        } catch (Exception exc) {

        }

        HttpURLConnection connection = null;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(finalUrl);
            connection = (HttpURLConnection) url.openConnection();

            InputStream inputStream = connection.getInputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                String data = new String(buffer, 0, bytesRead, "UTF-8");
                response.append(data);
            }
            inputStream.close();
        } catch (FileNotFoundException handled) {
            // Save attempt timestamp
            SettingsStore.getInstance(caller).setLastConfigAttempt(System.currentTimeMillis());
            SettingsStore.getInstance(caller).clearConfigCache();
        } catch (IOException ex) {
        } catch (Exception ex) {

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // parse and save config
        String jsonString = response.toString();
        // An empty body means a failed download, and the stored config and timestamp are left as
        // they were.
        if (jsonString.isEmpty()) return null;
        Config config = null;
        try {
            config = new Gson().fromJson(jsonString, Config.class);

            // Save config timestamp
            if (config != null) {
                // The country code is saved in lower case; the comparison in loadConfig
                // upper-cases both sides.
                config.setCountryCode(countryCode.toLowerCase());
                SettingsStore.getInstance(caller).setConfigTimestamp(System.currentTimeMillis());
                SettingsStore.getInstance(caller).saveConfig(config);
            }
        } catch (Exception ex) {

        }

        return config;
    }

    public static String getSendingResultsUrl(Context caller) {
        try {
            Config config = loadConfig(caller, null);
            if (config != null && config.getSettings() != null && config.getSettings().getSendingResults() != null) {
                if (config.getSettings().getSendingResults().getUrl(caller) != null && !config.getSettings().getSendingResults().getUrl(caller).isEmpty())
                    return HttpHelper.route(config.getSettings().getSendingResults().getUrl(caller));
            }
        } catch (Exception exception) {
        }
        return null;
    }

    private static HashMap<String, String> buildQueryParams(Context context) {
        HashMap<String, String> queryParams = new HashMap<>();

        if (context == null) {
            return queryParams;
        }

        boolean hasFineLocationPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocationPermission = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        Boolean hasBackgroundLocationPermission = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasBackgroundLocationPermission = ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = null;
        String simOperator = null;
        if (telephonyManager != null) {
            networkOperator = telephonyManager.getNetworkOperator();
            simOperator = telephonyManager.getSimOperator();
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = LocationManagerCompat.isLocationEnabled(locationManager);

        String packageName = context.getApplicationContext().getPackageName();
        String userId = SettingsStore.getInstance(context).getStoredUserId();
        DebugCounters counters = DebugLogManager.getInstance().getCounters(context);
        String sentCount = "0-0-0";
        String sentExecCount = "0-0-0";
        String sentExecSkipCount = "0-0-0";
        if (counters != null) {
            sentCount = counters.sentSummary();
            sentExecCount = counters.dbLogSummary();
            sentExecSkipCount = counters.dbClearSummary();
        }

        // The "loc" value is 0 or 1 for foreground fine and coarse location, and 2 when background
        // location is granted (API 29+), followed by "-" and 1 or 0 for location services on or
        // off.
        int locationPermission = hasFineLocationPermission && hasCoarseLocationPermission ? 1 : 0;
        if (hasBackgroundLocationPermission != null && hasBackgroundLocationPermission.booleanValue()) {
            locationPermission = 2;
        }
        queryParams.put("loc", locationPermission + "-" + (locationEnabled ? "1" : "0"));
        queryParams.put("pn", packageName);
        queryParams.put("v", "4.2.115-t-3");
        queryParams.put("u", userId);
        if (networkOperator != null && simOperator != null) {
            queryParams.put("nso", networkOperator + "-" + simOperator);
        }

        queryParams.put("cnt", sentCount + "#" + sentExecCount + "#" + sentExecSkipCount);
        return queryParams;
    }

    /**
     * Builds one list of test-area geofences per job id, labelled "jobId#n". An empty list means
     * the job has no area restriction. Duplicate job ids keep only the last job's areas.
     */
    private HashMap<String, List<ExGeofence>> groupPointsByRegion(Config config) {
        HashMap<String, List<ExGeofence>> groupedPoints = new HashMap<>();

        // Collect all points from jobs, create geofence and group by job id
        for (Job job : config.getJobs()) {
            List<ExGeofence> points = new ArrayList<>();
            int id = 0;
            for (LocationArea area : job.getTestAreas()) {
                String label = job.getId() + "#" + (id++);
                ExGeofence point = new ExGeofence(label, area.getLatitude(), area.getLongitude(), area.getRadius());
                points.add(point);
            }
            groupedPoints.put(job.getId(), points);
        }
        return groupedPoints;
    }

    /**
     * Stores "lat|lon" of the last successful run for this job and drops entries for jobs no
     * longer in the config.
     */
    private void saveRegionLocation(Job forJob) {
        if (config == null || cachedLocation == null) return;
        HashMap<String, String> existing = getRegionLocations();
        if (existing != null && !existing.isEmpty()) {
            // Remove outdated values
            HashMap<String, String> valuesToSave = new HashMap<>();
            for (Job job : config.getJobs()) {
                if (existing.containsKey(job.getId())) {
                    valuesToSave.put(job.getId(), existing.get(job.getId()));
                }
            }

            valuesToSave.put(forJob.getId(), cachedLocation.getLatitude() + "|" + cachedLocation.getLongitude());
            saveRegionLocations(valuesToSave);
        } else {
            // Save for first one
            HashMap<String, String> valuesToSave = new HashMap<>();
            valuesToSave.put(forJob.getId(), cachedLocation.getLatitude() + "|" + cachedLocation.getLongitude());
            saveRegionLocations(valuesToSave);
        }
    }

    private void runProbe(Job job, Command command, NamedExGeofence atCell) {
        if (command == null || atCell == null) return;
        // A command marked "mobile" is skipped while Wi-Fi is connected, so it runs only on the
        // cellular path.
        if (command.getConnectionType().equalsIgnoreCase("mobile")) {
            if (NetworkUtils.isWifiConnected(getAppContext())) return;
        }

        String str = command.getCommand();
        // Payload entries are '|'-terminated. Because of charAt, an empty command string throws
        // StringIndexOutOfBoundsException.
        if (str.charAt(str.length() - 1) != '|') {
            str = str + "|";
        }

        ProbeRequest request = new ProbeRequest();
        request.sdkVersion = "SProbeSDK-4.2.115-t-3";
        request.timestamp = System.currentTimeMillis() + "";

        String payload = "PROBE" +
                "|id=" + command.getId() +
                "<CMD>" +
                str;

        request.payload = payload;
        request.type = "logc";
        request.priority = 0;
        request.timeout = 60;
        request.runInRoaming = command.isRunInRoaming();

        String result = CommandRunner.runCommand(getAppContext(), request);

        // Add traffic used
        if (!NetworkUtils.isWifiConnected(getAppContext())) {
            if (System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L) > getMobileResetTime()) {
                // Reset traffic every 30 days
                setMobileResetTime(System.currentTimeMillis());
                setMobileTraffic(CommandRunner.trafficUsedMb);
            } else {
                setMobileTraffic(CommandRunner.trafficUsedMb + getMobileTraffic());
            }
        }

        boolean failedRequest = false;
        // A "|RETRY" result is not stored, so the command stays eligible on the next refresh.
        if (result != null && result.contains("|RETRY")) {
            // Can't retry for now
            failedRequest = true;
        }

        // Successful (non-retry) runs are recorded with the cell id and name. Both the result
        // history and the last run location are updated.
        if (!failedRequest) {
            // Add to executed result
            storeResult(new GeofenceTestAction(atCell.getId(), atCell.getName(), command.getId(), System.currentTimeMillis()));

            // save last run location
            saveRegionLocation(job);
        }
    }

    private void probeEndpoints(Job job, NamedExGeofence atCell, long maxMobileForApp) {
        List<Command> commands = job.getCommands();
        if (commands == null || commands.isEmpty()) return;

        boolean isWifiConnected = NetworkUtils.isWifiConnected(getAppContext());
        // Run each commands if time elapsed
        for (Command command : commands) {
            if (command.getConnectionType().equalsIgnoreCase("mobile")) {

                // Mobile traffic is reset on a 30-day window, before the budget check below.
                if (System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L) > getMobileResetTime()) {
                    // Reset traffic every 30 days
                    setMobileResetTime(System.currentTimeMillis());
                    setMobileTraffic(0);
                }
                // The mobile budget check uses traffic stored before this probe. One command can
                // therefore exceed maxMobileForApp by its own usage.
                if (getMobileTraffic() < maxMobileForApp && !isWifiConnected) {
                    runProbe(job, command, atCell);
                }
            } else { //Wifi
                if (isWifiConnected) {
                    runProbe(job, command, atCell);
                }
            }
        }
    }

    private void scheduleProbes(Job job, NamedExGeofence atCell, long maxMobileForApp) {
        // Can't run without a cell
        if (atCell == null) return;

        // Can't run without job
        if (job == null) return;

        // Can't run if no app specified
        if (job.getAppIds() == null) return;

        // The job must list this app's package, and its SDK version list, if non-empty, must
        // contain this SDK version, compared case-insensitively.
        boolean found = false;
        for (String appId : job.getAppIds()) {
            if (appId != null && appId.contentEquals(packageName)) {
                found = true;
                break;
            }
        }

        boolean foundSdk = false;
        if (job.getSdkVersions() != null && !job.getSdkVersions().isEmpty()) {
            String version = "4.2.115-t-3".toUpperCase();
            for (String ver : job.getSdkVersions()) {
                if (ver.toUpperCase().contentEquals(version)) {
                    foundSdk = true;
                    break;
                }
            }
        } else {
            foundSdk = true;
        }

        if (!found) return;
        if (!foundSdk) return;

        boolean isWifiConnected = NetworkUtils.isWifiConnected(getAppContext());

        // Populate previous results from SP
        Map<String, List<GeofenceTestAction>> storedResults = getResultsMap();
        List<GeofenceTestAction> previousResults = null;

        if (storedResults != null) {
            previousResults = storedResults.get(job.getId());
        }

        // No previous results for this job
        if (previousResults == null || previousResults.isEmpty()) {
            // Run each commands if time elapsed
            probeEndpoints(job, atCell, maxMobileForApp);
            return;
        }

        // Filter results for passed cell
        List<GeofenceTestAction> filteredResults = new ArrayList<>();
        for (GeofenceTestAction result : previousResults) {
            if (result.getGridIndex().contentEquals(atCell.getName()))
                filteredResults.add(result);
        }

        // With no result in this cell, a new center is assumed unless the stored region
        // coordinates lie within gridSize metres of the current location.
        if (filteredResults.isEmpty()) {
            // Not executed at all or outside of grid size

            Double[] previousLocation = getRegionCoordinates(job.getId());
            boolean outOfRadius = true;
            if (previousLocation != null && cachedLocation != null) {
                float[] distances = new float[3];
                Location.distanceBetween(previousLocation[0], previousLocation[1],
                        cachedLocation.getLatitude(), cachedLocation.getLongitude(), distances);

                if (distances[0] < job.getGridSize()) {
                    // Inside grid size
                    outOfRadius = false;
                }
            }

            if (outOfRadius) {
                // Run at first time, new center
                probeEndpoints(job, atCell, maxMobileForApp);
            } else {
                // Can have more tests at this grid
                // Run each commands if time elapsed

                if (job.getCommands() == null || job.getCommands().isEmpty()) return;

                // The first command whose last run for this job is older than its gridInterval
                // triggers probeEndpoints, which runs every command of the job once. One stale
                // command can therefore run all commands.
                for (Command command : job.getCommands()) {
                    long gridInterval = command.getGridInterval() * 1000L;

                    // -1 means no run was found, so the elapsed check always passes for that
                    // command.
                    long lastRun = -1;

                    // Find last execution
                    for (GeofenceTestAction result : previousResults) {
                        if (!result.getIdCommand().contentEquals(command.getId())) continue;
                        if (result.getTimestamp() > lastRun) {
                            // Save last execution
                            lastRun = result.getTimestamp();
                        }
                    }

                    // if time elapsed
                    if (lastRun < System.currentTimeMillis() - gridInterval) {
                        // Too old, reschedule
                        probeEndpoints(job, atCell, maxMobileForApp);
                        break;
                    }
                }
            }
        } else {
            if (job.getCommands() == null || job.getCommands().isEmpty()) return;

            for (Command command : job.getCommands()) {
                if (command == null) {
                    continue;
                }
                long areaInterval = command.getAreaInterval() * 1000L;
                long gridInterval = command.getGridInterval() * 1000L;

                // Maximum number of runs within the area interval
                long limit = command.getCount();

                long executedInArea = 0;
                long executedThisGrid = 0;

                // Walks the results newest first. Any run of this command within gridInterval
                // blocks it entirely. Otherwise the runs inside areaInterval are counted until an
                // early break or the start of the list.
                for (int i = filteredResults.size() - 1; i >= 0; i--) {
                    GeofenceTestAction result = filteredResults.get(i);
                    if (result.getTimestamp() > System.currentTimeMillis() - gridInterval && result.getIdCommand().contentEquals(command.getId())) {
                        executedThisGrid = 1;
                        break;
                    }

                    if (result.getTimestamp() > System.currentTimeMillis() - areaInterval) {
                        if (result.getIdCommand().contentEquals(command.getId()))
                            executedInArea++;
                    }
                }

                // Runs only if nothing ran recently in this cell and the area count is still below
                // getCount(). A count of 0 or less never runs.
                if (executedThisGrid == 0 && executedInArea < limit) {
                    if (command.getConnectionType().equalsIgnoreCase("mobile")) {
                        if (System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L) > getMobileResetTime()) {
                            // Reset traffic every 30 days
                            setMobileResetTime(System.currentTimeMillis());
                            setMobileTraffic(0);
                        }
                        if (getMobileTraffic() < maxMobileForApp && !isWifiConnected) {
                            runProbe(job, command, atCell);
                        }
                    } else { //Wifi
                        if (isWifiConnected) {
                            runProbe(job, command, atCell);
                        }
                    }
                }

            }
        }
    }

    /**
     * Rewrites the history for the result's job and keeps only jobs still in the current config.
     * Entries older than the job's largest areaInterval are dropped, with a 5-day default when no
     * command sets one.
     */
    private void storeResult(GeofenceTestAction data) {
        try {
            Context context = getAppContext();
            if (context == null) return;

            Config config = loadConfig(context, cachedLocation);
            if (config == null) return;
            if (config.getJobs() == null || config.getJobs().isEmpty()) return;

            HashMap<String, List<GeofenceTestAction>> resultsByJob = new HashMap<>();
            Map<String, List<GeofenceTestAction>> summary = getResultsMap();
            Job foundJob = null;
            String key = data.getIdJob();
            for (Job job : config.getJobs()) {
                String id = job.getId();
                if (id.contentEquals(key)) {
                    foundJob = job;
                }

                if (summary != null && !id.isEmpty() && summary.containsKey(id) && summary.get(id) != null) {
                    resultsByJob.put(id, summary.get(id));
                }
            }

            // A job with no stored list starts a new empty one, so the cast below always finds a
            // list.
            if (!resultsByJob.containsKey(key) || resultsByJob.get(key) == null) {
                resultsByJob.put(key, new ArrayList());
            }
            // Find max history kept of all commands or use 5 days as default
            long maxLimit = 0;
            if (foundJob != null) {
                for (Command command : foundJob.getCommands()) {
                    if (maxLimit < command.getAreaInterval() * 1000L) {
                        maxLimit = command.getAreaInterval() * 1000L;
                    }
                }
            }
            if (maxLimit == 0) {
                maxLimit = 5 * 24 * 60 * 60 * 1000L; // 5 days as default
            }

            // Remove all previous and add new
            ArrayList<GeofenceTestAction> result = new ArrayList<GeofenceTestAction>();
            ArrayList<GeofenceTestAction> jobResults = (ArrayList<GeofenceTestAction>) resultsByJob.get(key);
            for (GeofenceTestAction i : jobResults) {
                if (i.getTimestamp() > System.currentTimeMillis() - maxLimit) {
                    // Not too old
                    result.add(i);
                }
            }
            result.add(data);
            resultsByJob.put(key, result);
            saveResults(resultsByJob);
        } catch (Throwable ex) {

        }
    }

    /**
     * Snaps the wanted point onto a square grid anchored at the stored reference point; the cell
     * is named "Y:X" from whole cell counts along latitude and longitude. The same degree size is
     * used on both axes, so cells are narrower in metres east-west away from the equator. Example:
     * gridSize 1000 gives about 0.008983 degrees; a point 0.02 degrees north and 0.005 east of the
     * anchor falls in cell "2:0".
     */
    private NamedExGeofence createCell(String jobId, double defaultLatitude, double defaultLongitude, double wantedLatitude, double wantedLongitude, long gridSize) {

        double gridSizeInDegrees = metersToDegrees(gridSize);
        // A grid size of 0 would make every cell count a division by zero, so no cell is produced
        // and the caller skips the job.
        if (gridSizeInDegrees == 0) return null;

        // Calculate the starting point for the grid
        double startX = defaultLongitude;
        double startY = defaultLatitude;

        // Calculate the size of each grid cell in degrees
        double cellSizeX = gridSizeInDegrees;
        double cellSizeY = gridSizeInDegrees;

        double deltaX = wantedLongitude - startX;
        double deltaY = wantedLatitude - startY;

        // Calculate the number of cells between the coordinates and starting point
        int cellCountX = (int) (deltaX / cellSizeX);
        int cellCountY = (int) (deltaY / cellSizeY);

        // Build grid name in format Y:X (example: 31:33)
        String gridName = cellCountY + ":" + cellCountX;

        // Calculate the corner coordinates of the cell
        double cornerX = startX + cellCountX * cellSizeX;
        double cornerY = startY + cellCountY * cellSizeY;

        return new NamedExGeofence(jobId, cornerY, cornerX, gridSize, gridName);
    }

    private void saveLocation(String forKey, Location location) {
        SettingsStore.getInstance(getAppContext()).saveRegionLocation(forKey, location);
    }

    private Location getStoredLocation(String forKey) {
        HashMap<String, LocationSnapshot> existing = SettingsStore.getInstance(getAppContext()).getStoredLocations();
        if (existing != null) {
            if (existing.containsKey(forKey)) {
                LocationSnapshot snapshot = existing.get(forKey);
                if (snapshot == null) {
                    return null;
                }
                return snapshot.toLocation();
            }
        }
        return null;
    }

    private void removeRegion(String forKey) {
        SettingsStore.getInstance(getAppContext()).removeRegionLocation(forKey);
    }

    private Map<String, List<GeofenceTestAction>> getResultsMap() {
        return SettingsStore.getInstance(getAppContext()).getRegionResults();
    }

    private void saveResults(Map<String, List<GeofenceTestAction>> results) {
        SettingsStore.getInstance(getAppContext()).saveRegionResults(results);
    }

    private float getMobileTraffic() {
        return SettingsStore.getInstance(getAppContext()).getMobileTrafficUsed();
    }

    private void setMobileTraffic(float mb) {
        SettingsStore.getInstance(getAppContext()).setMobileTrafficUsed(mb);
    }

    private long getMobileResetTime() {
        return SettingsStore.getInstance(getAppContext()).getMobileResetTime();
    }

    private void setMobileResetTime(long timestamp) {
        SettingsStore.getInstance(getAppContext()).setMobileResetTime(timestamp);
    }

    private Double[] getRegionCoordinates(String forKey) {
        return SettingsStore.getInstance(getAppContext()).getRegionCoords(forKey);
    }

    private HashMap<String, String> getRegionLocations() {
        return SettingsStore.getInstance(getAppContext()).getRegionLocations();
    }

    private void saveRegionLocations(HashMap<String, String> valuesToSave) {
        SettingsStore.getInstance(getAppContext()).saveRegionLocations(valuesToSave);
    }

    /**
     * Uses a flat 111.32 km per degree. Example: 500 m is 0.5 / 111.32, about 0.00449 degrees.
     */
    private double metersToDegrees(long meters) {
        double kilometers = meters / 1000.0;
        return kilometers / 111.32;
    }

    private void notifyFinished() {
        if (callback != null) callback.onComplete();
    }

    /**
     * Callback invoked when processing has finished
     */
    public interface ProbeCallback {
        void onComplete();
    }
}
