package com.bradania.android.sdk.speedtest;

/**
 * One probe command for CommandRunner.runCommand: the payload "PROBE|id=<id><CMD><command>|",
 * how its result is logged (type, priority), its timeout in seconds and whether it may run while
 * roaming.
 */
public class ProbeRequest {
    public String sdkVersion;
    public String timestamp;
    public String payload;
    public String type;
    public int priority;
    public int timeout;
    public boolean runInRoaming;
}
