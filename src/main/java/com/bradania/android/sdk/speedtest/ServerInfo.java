/*
 * Mutable record for one test server: its identity and location, its resolved addresses, and the
 * ping results gathered for it.
 */
package com.bradania.android.sdk.speedtest;

import java.util.List;
import java.util.Vector;

public class ServerInfo {

    public String id = "";
    public String name = "";
    public double distance;
    public String sponsor = "";
    public String country = "";
    public String city = "";
    public List<String> ipAddresses = new Vector<>();
    public List<Double> pingSamples = new Vector<>();
    public String host = "";
    public String url = "";
    public String address = "";

    /**
     * These start at -1, which cannot be confused with a measured value of zero.
     */
    public double ping = -1;
    public double jitter = -1;
    public double packetLoss = -1;
    public int sampleCount = 0;
    public int errorCount = 0;
    public String errorMessage = "";
}
