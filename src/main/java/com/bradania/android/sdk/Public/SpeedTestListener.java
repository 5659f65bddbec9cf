package com.bradania.android.sdk.Public;

/**
 * Callbacks for a speed test run: finding a server, ping, download, upload, then completion or
 * failure.
 */
public interface SpeedTestListener {

    void onFindingBestServerStarted();

    void onPingStarted();

    void onPingFinished(int pingMs);

    void onDownloadTestStarted();

    /**
     * percent is the test progress; instantSpeedMbps is the latest measured speed in Mbps and
     * transferredMb the megabytes moved so far.
     */
    void onDownloadTestProgress(int percent, double instantSpeedMbps, double transferredMb);

    void onDownloadTestFinished(double averageSpeedMbps);

    void onUploadTestStarted();

    void onUploadTestProgress(int percent, double instantSpeedMbps, double transferredMb);

    void onUploadTestFinished(double averageSpeedMbps);

    void onTestStarted();

    void onTestFinished(SpeedTestResult result);

    /**
     * Carries a message describing why the test stopped before finishing.
     */
    void onTestInterrupted(final String message);

    void onTestWarning(final String message);

    void onTestFatalError(String errorMessage);

    void onFetchServerFailed();


    // CALLBACK METHOD DEFINITAION
    interface GetBestServer {

        void getBestServerCallback(Server server);

    }

    interface AfterTestUserInfo {

        void getUserInfoCallback(String userIp, String userIsp);

    }

}
