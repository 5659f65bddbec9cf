/*
 * Collects one sample of readings: speed and its accuracy, Wi-Fi and cell signal values, GPS
 * provider and accuracy, charging and Wi-Fi state, and the ar-prefixed type, transition and
 * elapsed nanos. Every value sits in a boxed field, so a reading that was never set stays null
 * rather than zero. Callers fill the sample through setters, but only a few fields have getters,
 * and toString prints every field, showing null for those left unset.
 */
package com.bradania.android.sdk.data;

/**
 * Class for store "Indoor/Outdoor" data
 */

public class IndoorOutdoorSample {

    /**
     * Every field is boxed and starts null, so readers must check for null before assigning to a
     * primitive, because auto-unboxing null throws NullPointerException.
     */
    Float speedAccuracy = null;
    Float speed = null;
    Integer wifiSignal = null;
    Integer cellRegRSSI = null;
    Integer cellMaxRSSI = null;
    Integer cellRegRSRP = null;
    Integer cellMaxRSRP = null;
    String gpsProvider = null;
    Float gpsAccuracy = null;
    Integer wifiFrequency = null;
    Boolean isCharging = null;
    Boolean isWifiConnected = null;
    Boolean isWifi5Ghz = null;

    /**
     * timestamp has only a setter and is read back only through toString.
     */
    Long timestamp = null;

    /**
     * The three ar fields are set independently, and only arActivityType has a getter.
     */
    Integer arActivityType = null;
    Integer arTransitionType = null;
    Long arElapsedRealTimeNanos = null;

    /**
     * This returns Boolean rather than boolean, so "if (sample.isCharging())" throws
     * NullPointerException while the value is unset. The same holds for isWifiConnected and
     * isWifi5Ghz.
     */
    public Boolean isCharging() {
        return isCharging;
    }

    public void setCharging(Boolean charging) {
        isCharging = charging;
    }

    public Boolean isWifiConnected() {
        return isWifiConnected;
    }

    public void setWifiConnected(Boolean wifiConnected) {
        isWifiConnected = wifiConnected;
    }

    public Integer getArActivityType() {
        return arActivityType;
    }

    public void setArActivityType(Integer arActivityType) {
        this.arActivityType = arActivityType;
    }

    public void setArTransitionType(Integer arTransitionType) {
        this.arTransitionType = arTransitionType;
    }

    public void setArElapsedRealTimeNanos(Long arElapsedRealTimeNanos) {
        this.arElapsedRealTimeNanos = arElapsedRealTimeNanos;
    }

    public void setSpeedAccuracy(Float speedAccuracy) {
        this.speedAccuracy = speedAccuracy;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public void setGpsAccuracy(Float gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    public void setWifiSignal(Integer wifiSignal) {
        this.wifiSignal = wifiSignal;
    }

    public void setCellRegRSSI(Integer cellRegRSSI) {
        this.cellRegRSSI = cellRegRSSI;
    }

    public void setCellRegRSRP(Integer cellRegRSRP) {
        this.cellRegRSRP = cellRegRSRP;
    }

    public void setWifiFrequency(Integer wifiFrequency) {
        this.wifiFrequency = wifiFrequency;
    }

    public void setCellMaxRSSI(Integer cellMaxRSSI) {
        this.cellMaxRSSI = cellMaxRSSI;
    }

    public void setCellMaxRSRP(Integer cellMaxRSRP) {
        this.cellMaxRSRP = cellMaxRSRP;
    }

    public void setGpsProvider(String gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    public Float getGpsAccuracy() {
        return gpsAccuracy;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Boolean isWifi5Ghz() {
        return isWifi5Ghz;
    }

    public void setWifi5Ghz(Boolean wifi5Ghz) {
        isWifi5Ghz = wifi5Ghz;
    }

    /**
     * Some labels differ from the field names: the prefix is IndoorOutdoor, speedAccuracy prints
     * as speedAccuracyMetersPerSecond and the ar fields print with an AR_ prefix. Anything that
     * reads these logs must match the printed labels.
     */
    @Override
    public String toString() {
        return "IndoorOutdoor{" +
                "speedAccuracyMetersPerSecond=" + speedAccuracy +
                ", speed=" + speed +
                ", wifiSignal=" + wifiSignal +
                ", cellRegRSSI=" + cellRegRSSI +
                ", cellMaxRSSI=" + cellMaxRSSI +
                ", cellRegRSRP=" + cellRegRSRP +
                ", cellMaxRSRP=" + cellMaxRSRP +
                ", gpsProvider='" + gpsProvider + '\'' +
                ", gpsAccuracy=" + gpsAccuracy +
                ", wifiFrequency=" + wifiFrequency +
                ", isCharging=" + isCharging +
                ", isWifiConnected=" + isWifiConnected +
                ", isWifi5Ghz=" + isWifi5Ghz +
                ", timestamp=" + timestamp +
                ", AR_activityType=" + arActivityType +
                ", AR_transitionType=" + arTransitionType +
                ", AR_elapsedRealTimeNanos=" + arElapsedRealTimeNanos +
                '}';
    }
}
