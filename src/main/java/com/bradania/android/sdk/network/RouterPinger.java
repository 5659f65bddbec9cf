/*
 * Runs the system ping command against the Wi-Fi gateway on its own thread and records every line
 * it prints. The constructor gets the gateway from DHCP info and reads millisecond settings from
 * the Bundle. runPing converts those settings to seconds and builds the command, then reads stdout
 * on this thread while a helper thread reads stderr. Both store "timestamp|line" in one map keyed
 * by arrival order. Reading ends at end of stream, at the deadline, or after stopPing, and
 * getResults stays null until runPing has started.
 */
package com.bradania.android.sdk.network;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RouterPinger extends Thread {

    private int pingTimeout;
    private int pingDeadline;
    private int pingCount;
    private double pingInterval;
    private String gateway;

    /**
     * Set false by stopPing from another thread; each read loop checks it only after a line
     * arrives, so a stop takes effect on the next output line.
     */
    private boolean running = true;

    private final int ttl = 128;
    private final int payloadSize = 32;
    private final boolean debugMode = false;
    private boolean routerPingEnabled;

    private Thread errorReaderThread;

    private TreeMap<Integer, String> results;
    private AtomicInteger counter;

    /**
     * Ping main testing thread class.
     */
    public RouterPinger(Context context, Bundle params) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager.getDhcpInfo();
        this.gateway = Formatter.formatIpAddress(info.gateway);

        // All time settings are in milliseconds here and become whole seconds in runPing;
        // pingSleep is read as an int and widened to double so a fractional interval survives that
        // division.
        this.pingCount = params.getInt("pingCount", 370);
        this.pingTimeout = params.getInt("pingTimeout", 5000);
        this.pingDeadline = params.getInt("pingDeadline", 370000);
        this.pingInterval = params.getInt("pingSleep", 1000);
        this.routerPingEnabled = params.getBoolean("routerPing", true);

        this.counter = new AtomicInteger(0);
    }

    /**
     * Start ping testing.
     */
    @Override
    public void run() {
        if (this.routerPingEnabled) {
            runPing();
        }
    }

    /**
     * Stop ping testing.
     */
    public void stopPing() {
        this.running = false;
    }

    /**
     * Get collected ping output and error lines, each prefixed with its arrival time.
     */
    public TreeMap<Integer, String> getResults() {
        return this.results;
    }

    /**
     * Ping logic container which invokes ping shell command and collects its output.
     */
    private void runPing() {
        // Integer division truncates: the default 5000 ms timeout becomes 5 and the 370000 ms
        // deadline becomes 370, while 1500 would become 1.
        this.pingTimeout = this.pingTimeout / 1000;
        this.pingDeadline = this.pingDeadline / 1000;
        this.pingInterval = this.pingInterval / 1000;

        // Intervals below 0.2 s are raised to 0.2, so a pingSleep of 100 ms yields "-i 0.2"
        // instead of "-i 0.1".
        if (this.pingInterval < 0.2) this.pingInterval = 0.2;

        this.results = new TreeMap<>();
        // With the defaults the arguments are -c 370 -i 1.0 -w 370 -W 5, plus the fixed -s 32 and
        // -t 128, then the gateway address.
        String command = "ping -c " + pingCount +
                " -i " + this.pingInterval +
                " -n" +
                " -s " + payloadSize +
                " -t " + ttl +
                " -w " + pingDeadline +
                " -W " + pingTimeout +
                " -v" +
                " " + gateway;

        try {
            final Process process = Runtime.getRuntime().exec(command);
            // Turns the deadline in seconds back into wall-clock milliseconds, so reading stops at
            // the deadline even if ping is still printing; lines after it are dropped.
            final long deadline = System.currentTimeMillis() + (pingDeadline * 1000);

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            errorReaderThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader errorReader = new BufferedReader(
                                new InputStreamReader(process.getErrorStream()));
                        String line;

                        while ((line = errorReader.readLine()) != null) {
                            if (System.currentTimeMillis() >= deadline || !running)
                                break;
                            // Both readers share the atomic counter, so stdout and stderr lines
                            // interleave in one map ordered by arrival, each value being
                            // "timestamp|line"; the map is locked, as TreeMap is not thread-safe.
                            synchronized (results) {
                                results.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });

            errorReaderThread.start();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (System.currentTimeMillis() >= deadline || !running)
                    break;
                synchronized (results) {
                    results.put(counter.incrementAndGet(), System.currentTimeMillis() + "|" + line);
                }
            }
        } catch (Exception e) {
        } finally {
            // Only the stderr helper is interrupted here; stdout reading has already ended through
            // end of stream, the deadline, the stop flag or an exception.
            if (errorReaderThread != null)
                errorReaderThread.interrupt();
        }
    }
}
