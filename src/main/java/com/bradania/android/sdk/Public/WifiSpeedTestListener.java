package com.bradania.android.sdk.Public;

/**
 * Callbacks for a Wi-Fi speed test run: ping, then download and upload over UDP, then completion,
 * interruption or failure.
 */
public interface WifiSpeedTestListener {

    void onTestStarted();

    void onPingStarted();

    void onPingFinished(int pingMs);

    /**
     * percent is the test progress; downloadRate and uploadRate are the rates measured so far, in
     * Mbps.
     */
    void onTestProgress(int percent, double downloadRate, double uploadRate);

    void onTestFinished(WifiSpeedTestResult result);

    void onTestWarning(WifiSpeedTestError warning);

    void onTestFatalError(WifiSpeedTestError error);

    void onTestInterrupted(WifiSpeedTestError reason);
}
