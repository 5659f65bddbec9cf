/*
 * Gson-mapped tuning values for passive measurement, each stored as a boxed Integer and applied
 * only when this app's package name appears in appIds. Every getter returns the configured value
 * if it is non-null and the app is listed, else a fixed default, with
 * getActiveLocationRequestInterval returning null in that case. An app that is not listed
 * therefore sees only defaults, even when values are present.
 */
package com.bradania.android.sdk.data.remoteconfig;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PassiveMeasurement {

    @SerializedName("minValidLocationAccuracy")
    @Expose
    private Integer minValidLocationAccuracy;

    @SerializedName("maxValidLocationTime")
    @Expose
    private Integer maxValidLocationTime;

    @SerializedName("useMLS")
    @Expose
    private Integer useMLS;

    @SerializedName("maxWorkerSessionTime")
    @Expose
    private Integer maxWorkerSessionTime;

    @SerializedName("maxWorkerSessionTimeInCharging")
    @Expose
    private Integer maxWorkerSessionTimeInCharging;

    @SerializedName("appIds")
    @Expose
    private List<String> appIds;

    @SerializedName("throughputPercentLimitForActiveTests")
    @Expose
    private Integer throughputPercentLimitForActiveTests;

    @SerializedName("throughputPercentLimitForNonActiveTests")
    @Expose
    private Integer throughputPercentLimitForNonActiveTests;

    @SerializedName("sendThroughputDetailResults")
    @Expose
    private Integer sendThroughputDetailResults;

    @SerializedName("activeLocationRequestInterval")
    @Expose
    private Integer activeLocationRequestInterval;

    /**
     * Returns Integer rather than int, and null when unset or not for this app, so callers must
     * supply their own fallback before unboxing.
     */
    public Integer getActiveLocationRequestInterval(Context context) {
        if (activeLocationRequestInterval != null && isForThisApp(context)) {
            return activeLocationRequestInterval;
        }
        return null;
    }

    /**
     * With minValidLocationAccuracy 50 and appIds ["a"], package "a" gets 50 and package "b" gets
     * 200.
     */
    public int getMinValidLocationAccuracy(Context context) {
        if (minValidLocationAccuracy != null && isForThisApp(context))
            return minValidLocationAccuracy;
        return 200;
    }

    public int getMaxValidLocationTime(Context context) {
        if (maxValidLocationTime != null && isForThisApp(context))
            return maxValidLocationTime;
        return 30;
    }

    /**
     * useMLS and sendThroughputDetailResults are ints rather than booleans, and both default to 1.
     */
    public int getUseMLS(Context context) {
        if (useMLS != null && isForThisApp(context))
            return useMLS;
        return 1;
    }

    /**
     * The charging and non-charging session limits have separate fields but share the default of
     * 540.
     */
    public int getMaxWorkerSessionTime(Context context) {
        if (maxWorkerSessionTime != null && isForThisApp(context))
            return maxWorkerSessionTime;
        return 540;
    }

    public int getMaxWorkerSessionTimeInCharging(Context context) {
        if (maxWorkerSessionTimeInCharging != null && isForThisApp(context))
            return maxWorkerSessionTimeInCharging;
        return 540;
    }

    /**
     * Both throughput limits default to 30.
     */
    public int getThroughputPercentLimitForActiveTests(Context context) {
        if (throughputPercentLimitForActiveTests != null && isForThisApp(context))
            return throughputPercentLimitForActiveTests;
        return 30;
    }

    public int getThroughputPercentLimitForNonActiveTests(Context context) {
        if (throughputPercentLimitForNonActiveTests != null && isForThisApp(context))
            return throughputPercentLimitForNonActiveTests;
        return 30;
    }

    public int getSendThroughputDetailResults(Context context) {
        if (sendThroughputDetailResults != null && isForThisApp(context))
            return sendThroughputDetailResults;
        return 1;
    }

    public List<String> getAppIds() {
        return appIds;
    }

    /**
     * A missing or empty appIds list matches no app, and a match needs exact, case-sensitive
     * equality with the application context's package name. Null entries are skipped.
     */
    private boolean isForThisApp(Context context) {
        if (getAppIds() == null || getAppIds().isEmpty())
            return false;

        String packageName = context.getApplicationContext().getPackageName();
        for (String app : getAppIds()) {
            if (app != null && app.contentEquals(packageName))
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // The throughput limits, sendThroughputDetailResults and activeLocationRequestInterval are
        // left out of this output.
        return "PassiveMeasurement{" +
                "minValidLocationAccuracy=" + minValidLocationAccuracy +
                ", maxValidLocationTime=" + maxValidLocationTime +
                ", useMLS=" + useMLS +
                ", maxWorkerSessionTime=" + maxWorkerSessionTime +
                ", maxWorkerSessionTimeInCharging=" + maxWorkerSessionTimeInCharging +
                ", appIds=" + appIds +
                '}';
    }
}
