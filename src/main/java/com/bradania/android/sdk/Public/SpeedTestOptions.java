/*
 * Holds the tuning values for a speed test: phase durations, thread counts, sampling periods, a
 * speed threshold and count for extra threads, a warm-up period to skip, the connection timeout
 * and an optional sliding window. The fields start at the defaults below, and each setter clamps
 * its input to a lower bound with Math.max, so values passed through setters never fall below
 * those floors. copy and the copy constructor transfer every field through the getters, while
 * toString, shortInfo and getJsonObject export the values as text or as a JSON object with
 * capitalized keys.
 */
package com.bradania.android.sdk.Public;

import org.json.JSONObject;

public final class SpeedTestOptions {
    /**
     * Each phase lasts 10000 ms by default; the setters raise anything under 1000 to 1000, so
     * setDownloadTimeMs(500) stores 1000 while 15000 is kept as is.
     */
    private int downloadTimeMs = 10000;
    private int uploadTimeMs = 10000;
    /**
     * Three threads per direction by default, and the setters keep at least 1, so
     * setDownloadThreadsCount(0) stores 1.
     */
    private int downloadThreadsCount = 3;
    private int uploadThreadsCount = 3;
    /**
     * Sample periods start at 100 ms and the setters raise anything below 10 ms to 10, so
     * setUploadSampleTimeMs(3) stores 10.
     */
    private int downloadSampleTimeMs = 100;
    private int uploadSampleTimeMs = 100;
    /**
     * The threshold's setter keeps at least 1 Mbps, while the count's setter allows 0. This class
     * only stores and exports the pair and never compares a speed against the threshold itself.
     */
    private int speedLimitForAdditionalThreadsMbps = 90;
    private int additionalThreadsCount = 10;
    private int skipFirstSamplesTimeMs = 2000; //time of first threads samples that will be skipped in total speed calculation process
    /**
     * The setter floors this at 0, so a negative timeout such as -5 becomes 0.
     */
    private int connectionTimeoutMs = 10000;
    /**
     * Stays false until setSlidingWindow is called. No setter turns it back off; only copy from
     * options whose flag is false resets it.
     */
    private boolean isValidSlidingWindow = false;
    private int downloadValidSlidingWindowTimeMs = 10000;
    private int uploadValidSlidingWindowTimeMs = 10000;


    public SpeedTestOptions() {
    }


    public SpeedTestOptions(SpeedTestOptions speedTestOptions) {
        copy(speedTestOptions);
    }

    public int getDownloadTimeMs() {
        return downloadTimeMs;
    }

    public void setDownloadTimeMs(int downloadTimeMs) {
        this.downloadTimeMs = Math.max(downloadTimeMs, 1000);
    }

    public int getUploadTimeMs() {
        return uploadTimeMs;
    }

    public void setUploadTimeMs(int uploadTimeMs) {
        this.uploadTimeMs = Math.max(uploadTimeMs, 1000);
    }

    public int getDownloadThreadsCount() {
        return downloadThreadsCount;
    }

    public void setDownloadThreadsCount(int downloadThreadsCount) {
        this.downloadThreadsCount = Math.max(downloadThreadsCount, 1);
    }

    public int getUploadThreadsCount() {
        return uploadThreadsCount;
    }

    public void setUploadThreadsCount(int uploadThreadsCount) {
        this.uploadThreadsCount = Math.max(uploadThreadsCount, 1);
    }

    public int getDownloadSampleTimeMs() {
        return downloadSampleTimeMs;
    }

    public void setDownloadSampleTimeMs(int downloadSampleTimeMs) {
        this.downloadSampleTimeMs = Math.max(downloadSampleTimeMs, 10);
    }

    public int getUploadSampleTimeMs() {
        return uploadSampleTimeMs;
    }

    public void setUploadSampleTimeMs(int uploadSampleTimeMs) {
        this.uploadSampleTimeMs = Math.max(uploadSampleTimeMs, 10);
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public void setConnectionTimeoutMs(int connectionTimeoutMs) {
        this.connectionTimeoutMs = Math.max(connectionTimeoutMs, 0);
    }

    public int getSpeedLimitForAdditionalThreadsMbps() {
        return speedLimitForAdditionalThreadsMbps;
    }

    public void setSpeedLimitForAdditionalThreadsMbps(int speedLimitForAdditionalThreadsMbps) {
        this.speedLimitForAdditionalThreadsMbps = Math.max(speedLimitForAdditionalThreadsMbps, 1);
    }

    public int getAdditionalThreadsCount() {
        return additionalThreadsCount;
    }

    public void setAdditionalThreadsCount(int additionalThreadsCount) {
        this.additionalThreadsCount = Math.max(additionalThreadsCount, 0);
    }

    /**
     * Turns the sliding window on and sets both window lengths in one call, each raised to at
     * least 1000 ms: setSlidingWindow(500, 20000) stores 1000 for download and 20000 for upload.
     */
    public void setSlidingWindow(int downloadValidSlidingWindowTimeMs, int uploadValidSlidingWindowTimeMs) {
        this.isValidSlidingWindow = true;
        this.downloadValidSlidingWindowTimeMs = Math.max(downloadValidSlidingWindowTimeMs, 1000);
        this.uploadValidSlidingWindowTimeMs = Math.max(uploadValidSlidingWindowTimeMs, 1000);
    }

    public int getSkipFirstSamplesTimeMs() {
        return skipFirstSamplesTimeMs;
    }

    public void setSkipFirstSamplesTimeMs(int skipFirstSamplesTimeMs) {
        this.skipFirstSamplesTimeMs = Math.max(skipFirstSamplesTimeMs, 0);
    }

    public boolean isValidSlidingWindow() {
        return isValidSlidingWindow;
    }

    public int getDownloadValidSlidingWindowTimeMs() {
        return downloadValidSlidingWindowTimeMs;
    }

    public int getUploadValidSlidingWindowTimeMs() {
        return uploadValidSlidingWindowTimeMs;
    }


    @Override
    public String toString() {
        return "SpeedTestOptions{" +
                "downloadTimeMs=" + downloadTimeMs +
                ", uploadTimeMs=" + uploadTimeMs +
                ", downloadThreadsCount=" + downloadThreadsCount +
                ", uploadThreadsCount=" + uploadThreadsCount +
                ", downloadSampleTimeMs=" + downloadSampleTimeMs +
                ", uploadSampleTimeMs=" + uploadSampleTimeMs +
                ", speedLimitForAdditionalThreadsMbps=" + speedLimitForAdditionalThreadsMbps +
                ", additionalThreadsCount=" + additionalThreadsCount +
                ", isValidSlidingWindow=" + isValidSlidingWindow +
                ", skipFirstSamplesTimeMs=" + skipFirstSamplesTimeMs +
                ", downloadValidSlidingWindowTimeMs=" + downloadValidSlidingWindowTimeMs +
                ", uploadValidSlidingWindowTimeMs=" + uploadValidSlidingWindowTimeMs +
                ", connectionTimeoutMs=" + connectionTimeoutMs +
                '}';
    }


    /**
     * A reduced form of toString that carries only the two phase durations, the skip period and
     * the connection timeout.
     */
    public String shortInfo() {
        return "SpeedTestOptions{" +
                "downloadTimeMs=" + downloadTimeMs +
                ", uploadTimeMs=" + uploadTimeMs +
                ", skipFirstSamplesTimeMs=" + skipFirstSamplesTimeMs +
                ", connectionTimeoutMs=" + connectionTimeoutMs +
                '}';
    }


    /**
     * Reads the source through its getters and assigns the fields directly, so values arrive as
     * stored without being clamped again. A null source throws NullPointerException, and so does
     * the copy constructor when given null.
     */
    public void copy(SpeedTestOptions speedTestOptions) {
        this.downloadTimeMs = speedTestOptions.getDownloadTimeMs();
        this.uploadTimeMs = speedTestOptions.getUploadTimeMs();
        this.downloadThreadsCount = speedTestOptions.getDownloadThreadsCount();
        this.uploadThreadsCount = speedTestOptions.getUploadThreadsCount();
        this.downloadSampleTimeMs = speedTestOptions.getDownloadSampleTimeMs();
        this.uploadSampleTimeMs = speedTestOptions.getUploadSampleTimeMs();
        this.speedLimitForAdditionalThreadsMbps = speedTestOptions.getSpeedLimitForAdditionalThreadsMbps();
        this.additionalThreadsCount = speedTestOptions.getAdditionalThreadsCount();
        this.skipFirstSamplesTimeMs = speedTestOptions.getSkipFirstSamplesTimeMs();
        this.connectionTimeoutMs = speedTestOptions.getConnectionTimeoutMs();
        this.isValidSlidingWindow = speedTestOptions.isValidSlidingWindow();
        this.downloadValidSlidingWindowTimeMs = speedTestOptions.getDownloadValidSlidingWindowTimeMs();
        this.uploadValidSlidingWindowTimeMs = speedTestOptions.getUploadValidSlidingWindowTimeMs();
    }


    /**
     * Keys use capitalized names that differ from the field names, such as DownloadTimeMs for
     * downloadTimeMs.
     */
    public JSONObject getJsonObject() {
        JSONObject object = new JSONObject();

        // The try exists because org.json's put declares JSONException. Any exception is ignored,
        // and the object is returned holding only the keys put before it.
        try {
            object.put("DownloadTimeMs", downloadTimeMs);
            object.put("UploadTimeMs", uploadTimeMs);
            object.put("ConnectionTimeoutMs", connectionTimeoutMs);

            object.put("DownloadThreadsCount", downloadThreadsCount);
            object.put("UploadThreadsCount", uploadThreadsCount);

            object.put("DownloadSampleTimeMs", downloadSampleTimeMs);
            object.put("UploadSampleTimeMs", uploadSampleTimeMs);

            object.put("SpeedLimitForAdditionalThreadsMbps", speedLimitForAdditionalThreadsMbps);
            object.put("AdditionalThreadsCount", additionalThreadsCount);

            object.put("SkipFirstSamplesTimeMs", skipFirstSamplesTimeMs);

            object.put("IsValidSlidingWindow", isValidSlidingWindow);
            object.put("DownloadValidSlidingWindowTimeMs", downloadValidSlidingWindowTimeMs);
            object.put("UploadValidSlidingWindowTimeMs", uploadValidSlidingWindowTimeMs);

        } catch (Exception ignored) {
        }

        return object;
    }


}
