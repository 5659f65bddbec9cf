/*
 * Persists the SDK's settings, times, tokens and location data as key/value pairs in one private
 * SharedPreferences file, with Gson turning objects and maps into JSON strings. Each getter reads
 * the live preferences with a fixed default, so an unset time reads as 0, an unset flag as its own
 * default, and an unset object as null or an empty map. Writes go through apply, except the unique
 * id, which is committed under a class-wide lock. Several getters only forward to another getter,
 * so such pairs can never disagree.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bradania.android.sdk.data.GeofenceTestAction;
import com.bradania.android.sdk.data.LocationSnapshot;
import com.bradania.android.sdk.data.remoteconfig.Config;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's stored settings, kept in one SharedPreferences file. Values that the SDK reads under
 * several names (the unique id, the last passive run, the registration of the config worker) are
 * one key each.
 */
public class SettingsStore {

    /**
     * Name of the preferences file; MODE_PRIVATE keeps it readable by this app only.
     */
    private static final String PREFS = "bradania_sdk_settings";

    /**
     * Every read and write in the class goes through this one object; no values are cached in
     * fields.
     */
    private final SharedPreferences prefs;
    /**
     * Turns Config, LocationSnapshot and the region maps into JSON strings and back.
     */
    private final Gson gson = new Gson();

    private SettingsStore(Context context) {
        // The application context is stored so the store never keeps a short-lived Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A view on the application's settings file (Android keeps one SharedPreferences per file). */
    public static SettingsStore getInstance(Context context) {
        // A new wrapper per call; Android hands back the same preferences object for a file name
        // within a process, so separate instances see the same values.
        return new SettingsStore(context);
    }

    private long getLong(String key) {
        // 0 is the value for a time that was never written, so callers see it as "never ran".
        return prefs.getLong(key, 0L);
    }

    private void putLong(String key, long value) {
        // apply updates memory at once and writes to disk in the background, so a following get
        // already sees the value.
        prefs.edit().putLong(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    // ids

    /** The SDK's unique id, made once and kept. */
    public String getUniqueId() {
        // The class-wide lock keeps two threads from each generating and storing a different id on
        // first use.
        synchronized (SettingsStore.class) {
            String id = prefs.getString("uniqueId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                // commit rather than apply, so the new id is on disk before it is returned and
                // survives an immediate process kill.
                prefs.edit().putString("uniqueId", id).commit();
            }
            return id;
        }
    }

    /**
     * Same value as getUniqueId; the SDK keeps no separate user id.
     */
    public String getUserId() {
        return getUniqueId();
    }

    public String getStoredUserId() {
        return getUniqueId();
    }

    public String getRegisteredUserId() {
        return getUniqueId();
    }

    // user choices and flags

    public void setShareLocation(boolean enable) {
        putBoolean("shareLocation", enable);
    }

    public boolean isLocationEnabled() {
        // Defaults to true: location sharing is on until the user turns it off.
        return prefs.getBoolean("shareLocation", true);
    }

    public void setLocationAllowed(boolean allowed) {
        putBoolean("locationAllowed", allowed);
    }

    public boolean isLocationAllowed() {
        // Defaults to false, unlike the sharing flag above: location counts as allowed only after
        // it is set.
        return prefs.getBoolean("locationAllowed", false);
    }

    public void setBackgroundNetworkTesting(boolean enable) {
        putBoolean("backgroundNetworkTesting", enable);
    }

    public boolean isPassiveEnabled() {
        // Reads the key written by setBackgroundNetworkTesting; passive testing is on by default.
        return prefs.getBoolean("backgroundNetworkTesting", true);
    }

    public void setCollectionEnabled(boolean enable) {
        putBoolean("collectionEnabled", enable);
    }

    public boolean isCollectionEnabled() {
        return prefs.getBoolean("collectionEnabled", true);
    }

    public void setWifiCareEnabled(boolean enable) {
        putBoolean("wifiCareEnabled", enable);
    }

    public void setPassiveRegistered(boolean registered) {
        putBoolean("passiveRegistered", registered);
    }

    public boolean isPassiveRegistered() {
        return prefs.getBoolean("passiveRegistered", false);
    }

    public void setConfigRegistered(boolean registered) {
        putBoolean("configRegistered", registered);
    }

    public boolean isConfigRegistered() {
        return prefs.getBoolean("configRegistered", false);
    }

    public boolean isRegistered() {
        // Only the config worker's registration counts here; the passive flag is not consulted.
        return isConfigRegistered();
    }

    public boolean isPushEnabled() {
        return prefs.getBoolean("pushEnabled", false);
    }

    public int getLocationAccuracyLimit() {
        // 9999 when unset, a limit loose enough to accept nearly any fix.
        return prefs.getInt("locationAccuracyLimit", 9999);
    }

    // remote config

    public Config getConfig() {
        String raw = prefs.getString("config", null);
        // Null when no config was ever saved; saveConfig(null) stores the JSON text "null", which
        // also reads back as null.
        return raw == null ? null : gson.fromJson(raw, Config.class);
    }

    public void saveConfig(Config config) {
        putString("config", gson.toJson(config));
    }

    public void clearConfigCache() {
        // One edit removes the config and its timestamp together, so a timestamp never outlives
        // the config it dates.
        prefs.edit().remove("config").remove("configTimestamp").apply();
    }

    public long getConfigTimestamp() {
        return getLong("configTimestamp");
    }

    public void setConfigTimestamp(long time) {
        putLong("configTimestamp", time);
    }

    public long getLastConfigAttempt() {
        return getLong("lastConfigAttempt");
    }

    public void setLastConfigAttempt(long time) {
        putLong("lastConfigAttempt", time);
    }

    public long getLastConfigCheck() {
        return getLong("lastConfigCheck");
    }

    public void setLastConfigCheck(long time) {
        putLong("lastConfigCheck", time);
    }

    public long getLastConfigTime() {
        // Forwards to the last check, not to the last attempt or to configTimestamp, which are
        // kept under other keys.
        return getLastConfigCheck();
    }

    public int getConfigAttempts() {
        return prefs.getInt("configAttempts", 0);
    }

    public void setConfigAttempts(int attempts) {
        prefs.edit().putInt("configAttempts", attempts).apply();
    }

    // worker times

    public long getLastPassiveRun() {
        return getLong("lastPassiveRun");
    }

    public void setLastPassiveRun(long time) {
        putLong("lastPassiveRun", time);
    }

    public long getLastPassiveTime() {
        // Same value as getLastPassiveRun.
        return getLastPassiveRun();
    }

    public long getLastBackupTime() {
        return getLong("lastBackupTime");
    }

    public void setLastBackupTime(long time) {
        putLong("lastBackupTime", time);
    }

    public long getLastWifiCareTest() {
        return getLong("lastWifiCareTest");
    }

    public void setLastWifiCareTest(long time) {
        putLong("lastWifiCareTest", time);
    }

    public long getLastWifiCareTime() {
        // A key of its own, separate from lastWifiCareTest; the two are written independently.
        return getLong("lastWifiCareTime");
    }

    public void setLastWifiCareTime(long time) {
        putLong("lastWifiCareTime", time);
    }

    public long getLastLocationTime() {
        return getLong("lastLocationTime");
    }

    public void setLastLocationTime(long time) {
        putLong("lastLocationTime", time);
    }

    // Wi-Fi care device config

    public String getDeviceConfig() {
        return prefs.getString("deviceConfig", null);
    }

    public String getDeviceConfigJson() {
        // Same string as getDeviceConfig; the JSON is stored and returned unparsed.
        return getDeviceConfig();
    }

    public void setDeviceConfig(String json) {
        putString("deviceConfig", json);
    }

    // FCM tokens

    public String getLastToken() {
        // Two token keys exist: lastToken here, written by saveToken, and fcmToken, written by
        // saveFcmToken; neither writer touches the other key.
        return prefs.getString("lastToken", "");
    }

    public void saveToken(String token) {
        putString("lastToken", token);
    }

    public String getStoredToken() {
        return prefs.getString("fcmToken", "");
    }

    public String getRegisteredToken() {
        // Reads fcmToken, so it follows saveFcmToken and not saveToken.
        return getStoredToken();
    }

    public void saveFcmToken(String token) {
        putString("fcmToken", token);
    }

    // network changes

    public String getLastNetworkType() {
        // Null when unset, while getLastBssid defaults to "".
        return prefs.getString("lastNetworkType", null);
    }

    public void setLastNetworkType(String type) {
        putString("lastNetworkType", type);
    }

    public String getLastBssid() {
        return prefs.getString("lastBssid", "");
    }

    public long getLastBssidTime() {
        return getLong("lastBssidTime");
    }

    public void setLastBssid(String bssid) {
        // The BSSID and its wall-clock time go in one edit, so the time always belongs to the
        // stored BSSID.
        prefs.edit().putString("lastBssid", bssid).putLong("lastBssidTime", System.currentTimeMillis()).apply();
    }

    // mobile data

    public void setMobileUsage(int mb) {
        // Whole megabytes under a key apart from the float mobileTrafficUsed.
        prefs.edit().putInt("mobileUsageMB", mb).apply();
    }

    public int getMobileUsageMB() {
        return prefs.getInt("mobileUsageMB", 0);
    }

    public float getMobileTrafficUsed() {
        return prefs.getFloat("mobileTrafficUsed", 0f);
    }

    public void setMobileTrafficUsed(float mb) {
        prefs.edit().putFloat("mobileTrafficUsed", mb).apply();
    }

    public long getMobileResetTime() {
        return getLong("mobileResetTime");
    }

    public void setMobileResetTime(long time) {
        putLong("mobileResetTime", time);
    }

    // locations

    public String getLastLocationJson() {
        return prefs.getString("lastLocationJson", null);
    }

    public void saveLastLocation(String json) {
        putString("lastLocationJson", json);
    }

    public Location getStoredLocation() {
        String raw = prefs.getString("storedLocation", null);
        // Locations are stored as LocationSnapshot JSON and rebuilt into a Location on every read.
        return raw == null ? null : gson.fromJson(raw, LocationSnapshot.class).toLocation();
    }

    public void saveLocation(Location location) {
        // A null location is ignored, so the previously stored one stays.
        if (location != null) {
            putString("storedLocation", gson.toJson(LocationSnapshot.fromLocation(location)));
        }
    }

    public String getMainAreaLocation() {
        return prefs.getString("mainAreaLocation", null);
    }

    public void setMainAreaLocation(String json) {
        putString("mainAreaLocation", json);
    }

    public void setInitialMainAreaLocation(String json) {
        // Kept under its own key; getMainAreaLocation does not read it.
        putString("initialMainAreaLocation", json);
    }

    public String getBigAreaLocation() {
        return prefs.getString("bigAreaLocation", null);
    }

    public void setBigAreaLocation(String json) {
        putString("bigAreaLocation", json);
    }

    public String getGeofenceHistory() {
        return prefs.getString("geofenceHistory", null);
    }

    public void setGeofenceHistory(String json) {
        putString("geofenceHistory", json);
    }

    public int getGeofenceEventCount() {
        return prefs.getInt("geofenceEventCount", 0);
    }

    public void setGeofenceEventCount(int count) {
        prefs.edit().putInt("geofenceEventCount", count).apply();
    }

    // probe regions

    public HashMap<String, LocationSnapshot> getStoredLocations() {
        String raw = prefs.getString("regionSnapshots", null);
        HashMap<String, LocationSnapshot> map = raw == null ? null
                : gson.fromJson(raw, new TypeToken<HashMap<String, LocationSnapshot>>() {}.getType());
        // An empty map both when nothing was stored and when the stored JSON is "null"; the map is
        // freshly parsed, so changes to it persist only through a save.
        return map == null ? new HashMap<>() : map;
    }

    public void saveRegionLocation(String key, Location location) {
        // The whole map is read, changed and written back, e.g. saving "home" adds or replaces
        // that single entry and keeps the others.
        HashMap<String, LocationSnapshot> map = getStoredLocations();
        map.put(key, LocationSnapshot.fromLocation(location));
        putString("regionSnapshots", gson.toJson(map));
    }

    public void removeRegionLocation(String key) {
        HashMap<String, LocationSnapshot> map = getStoredLocations();
        // Removing an absent key still rewrites the map unchanged.
        map.remove(key);
        putString("regionSnapshots", gson.toJson(map));
    }

    public Map<String, List<GeofenceTestAction>> getRegionResults() {
        String raw = prefs.getString("regionResults", null);
        Map<String, List<GeofenceTestAction>> map = raw == null ? null
                : gson.fromJson(raw, new TypeToken<HashMap<String, List<GeofenceTestAction>>>() {}.getType());
        // Same empty-map fallback as getStoredLocations.
        return map == null ? new HashMap<>() : map;
    }

    public void saveRegionResults(Map<String, List<GeofenceTestAction>> results) {
        putString("regionResults", gson.toJson(results));
    }

    public HashMap<String, String> getRegionLocations() {
        String raw = prefs.getString("regionLocations", null);
        HashMap<String, String> map = raw == null ? null
                : gson.fromJson(raw, new TypeToken<HashMap<String, String>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }

    public void saveRegionLocations(HashMap<String, String> values) {
        // Replaces the whole stored map rather than merging into it.
        putString("regionLocations", gson.toJson(values));
    }

    /** The "lat|lon" kept by saveRegionLocations for the key, or null. */
    public Double[] getRegionCoords(String key) {
        String value = getRegionLocations().get(key);
        if (value == null || !value.contains("|")) {
            return null;
        }
        // The bar is escaped because split takes a regex, where "|" alone means alternation;
        // "52.5|13.4" gives {52.5, 13.4}, and text after a second bar is ignored.
        String[] parts = value.split("\\|");
        return new Double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }
}
