package com.bradania.android.sdk.Public;

/**
 * Figures measured by one Wi-Fi speed test. Speeds in Mbps, ping and jitter in ms, packet loss in
 * percent of the datagrams sent in that direction.
 */
public class WifiSpeedTestResult {

    public String server;
    public String ssid;
    public String bssid;
    public Integer linkSpeed;
    public Integer rssi;
    public int ping = -1;
    public double jitter = -1;
    public double downloadSpeed;
    public double uploadSpeed;
    public double downloadPacketLoss;
    public double uploadPacketLoss;
    public double downloadTransferredMb;
    public double uploadTransferredMb;
    public long dateInMillis;
    public long length;
}
