/*
 * Top-level Gson-mapped remote configuration: version and timing values, a mobile data limit with
 * optional per-app overrides, the list of Jobs and a Settings object. countryCode has no Gson
 * annotations and its own setter. getMobileLimit resolves the limit for the running app from the
 * per-app list, falling back to maxMobileMB.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Config {

    @SerializedName("version")
    @Expose
    private long version;
    @SerializedName("lastModified")
    @Expose
    private long lastModified;
    @SerializedName("checkInterval")
    @Expose
    private long checkInterval;
    @SerializedName("maxMobileMB")
    @Expose
    private long maxMobileMB;
    @SerializedName("sendAdID")
    @Expose
    private boolean sendAdID = false;
    @SerializedName("jobs")
    @Expose
    private List<Job> jobs = null;
    @SerializedName("settings")
    @Expose
    private Settings settings = null;
    @SerializedName("maxMobileMBPerApp")
    @Expose
    private List<MaxMobileMbPerApp> maxMobileMBPerApp = null;

    String countryCode = null;

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Non-empty codes are upper-cased with the default locale, so "de" is stored as "DE". Null and
     * empty values are stored unchanged.
     */
    public void setCountryCode(String countryCode) {
        if (countryCode != null && !countryCode.isEmpty()) {
            countryCode = countryCode.toUpperCase();
        }
        this.countryCode = countryCode;
    }

    public long getCheckInterval() {
        return checkInterval;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public long getMaxMobileMB() {
        return maxMobileMB;
    }

    public boolean isSendAdID() {
        return sendAdID;
    }

    public Settings getSettings() {
        return settings;
    }

    public List<MaxMobileMbPerApp> getMaxMobileMBPerApp() {
        return maxMobileMBPerApp;
    }

    /** This app's entry of maxMobileMBPerApp, else maxMobileMB. */
    public int getMobileLimit(Context context) {
        // context must be non-null. The first entry whose appId equals the package name and whose
        // limit is non-null wins. Entries with a null limit are skipped, so a later entry for the
        // same app can still apply.
        String packageName = context.getPackageName();
        if (maxMobileMBPerApp != null) {
            for (MaxMobileMbPerApp entry : maxMobileMBPerApp) {
                if (entry != null && packageName.equals(entry.getAppId()) && entry.getLimit() != null) {
                    // intValue keeps only the low 32 bits, and the cast of maxMobileMB below does
                    // the same, so a limit above Integer.MAX_VALUE does not keep its value.
                    return entry.getLimit().intValue();
                }
            }
        }
        return (int) maxMobileMB;
    }

    @Override
    public String toString() {
        return "Config{" +
                "version=" + version +
                ", lastModified=" + lastModified +
                ", checkInterval=" + checkInterval +
                ", maxMobileMB=" + maxMobileMB +
                ", sendAdID=" + sendAdID +
                ", jobs=" + jobs +
                ", settings=" + settings +
                ", maxMobileMBPerApp=" + maxMobileMBPerApp +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
