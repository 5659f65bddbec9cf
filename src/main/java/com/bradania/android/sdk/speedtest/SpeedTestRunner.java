package com.bradania.android.sdk.speedtest;

/**
 * The name under which the download threads, the connection issue report and the debug log reach
 * ConnectionInfo; its static fields and methods are the same ones.
 */
public class SpeedTestRunner extends ConnectionInfo {
}
