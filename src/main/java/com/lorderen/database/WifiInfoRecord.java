/*
 * A mutable bean: every field except id has a setter, so id is set only through the full
 * constructor.
 */
package com.lorderen.database;

/**
 * Plain holder for one WifiInfo row: the SSID, IP address, time, provider name, signal strength
 * and whether the row marks a connection ("true") or a disconnection ("false").
 */
public class WifiInfoRecord {
    private int id;
    /**
     * Utils.getSSID gives it unquoted, or null when unknown.
     */
    private String ssid;
    /**
     * Same dotted form Utils.getIPAddress returns, which is null without a Wi-Fi address.
     */
    private String ip;
    private long time;
    private String provider;
    /**
     * Held as text, the type Utils.getCurrentSignalStrength returns.
     */
    private String strength;
    private String connected;

    /**
     * Leaves id and time at 0 and every string null.
     */
    public WifiInfoRecord() {
    }

    public WifiInfoRecord(int id, String ssid, String ip, long time, String provider, String strength, String connected) {
        this.id = id;
        this.ssid = ssid;
        this.ip = ip;
        this.time = time;
        this.provider = provider;
        this.strength = strength;
        this.connected = connected;
    }

    /**
     * No setter exists, so id stays 0 unless the full constructor set it.
     */
    public int getId() {
        return id;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }
}
