/*
 * Holds the outcome of one network speed test as a serializable record, built through the nested
 * Builder. The Builder's constructor reads the device's current connection type from the Context
 * right away, not at build time. Its setters copy collections, the Server and the SpeedTestOptions
 * into new objects. build() then moves those same references into a fresh SpeedTestResult without
 * validating anything. The result offers getters, null-aware "has" checks, validity checks that
 * combine server, ping and speeds, and a few setters that let location and ping be changed after
 * building.
 */
package com.bradania.android.sdk.Public;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.network.NetworkUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpeedTestResult implements Serializable {

    /**
     * Collects values one by one and hands them to a SpeedTestResult in build(). Every setter
     * returns this so calls can be chained. Any field left unset keeps its Java default: null for
     * boxed types and lists, zero for primitives.
     */
    public static class Builder {
        /**
         * Set only by initConnectionType. It is -1 on Wi-Fi, otherwise a TelephonyManager network
         * type, possibly remapped to NETWORK_TYPE_NR.
         */
        private Integer connectionType;
        private String connectionTypeHuman;

        /**
         * Stays 0 if date() is never called, so the built result's getDate() returns the Unix
         * epoch.
         */
        private long dateInMillis;

        private Server server;
        private Float downloadSpeed;
        private Float uploadSpeed;
        private Float downloadCrossTrafficSpeed;
        private Float uploadCrossTrafficSpeed;
        private Integer ping;

        /**
         * Location values are primitives, so unset ones become 0 rather than null once build()
         * boxes them.
         */
        private float longitude;
        private float latitude;
        private float accuracy;
        private float speed;
        private double altitude;
        private double downloadTransferredMb;
        private double uploadTransferredMb;

        private long length;

        private ArrayList<Long> downloadSamples;
        private ArrayList<Long> uploadSamples;

        private ArrayList<Double> pingToRouterSamples;
        private ArrayList<Integer> RSSISamples;
        private ArrayList<Double> linkSpeedSamples;
        private Float downloadCrossTrafficTransferredMb;
        private Float uploadCrossTrafficTransferredMb;
        private String crossTrafficStatsErrors;
        private int downloadThreadsUsed;

        private int uploadThreadsUsed;
        private SpeedTestOptions testOptions;
        private Integer jitter;

        private ArrayList<Float> preTestPingSamples;
        private ArrayList<Integer> downloadUsedThreadSamples;
        private ArrayList<Integer> uploadUsedThreadSamples;

        /**
         * The connection type is captured here, at construction. A builder created before the
         * network changes records the earlier network, even if build() runs later.
         */
        public Builder(Context context) {
            initConnectionType(context);
        }

        /**
         * Resolves a numeric network type in stages: Wi-Fi check, then the active network's
         * subtype, then a fallback lookup when the subtype is unknown, then two remaps to NR. For
         * example, subtype 13 (LTE) with getNrState returning 101 ends as NETWORK_TYPE_NR.
         */
        private void initConnectionType(Context context) {
            if (NetworkUtils.isWifiConnected(context)) {
                // -1 matches none of the later remap checks, so a Wi-Fi connection always keeps
                // -1.
                connectionType = -1;//Wi-Fi only
            } else {
                // Default used when the ConnectivityManager or its active network info is missing.
                // It equals TelephonyManager.NETWORK_TYPE_UNKNOWN, so it always triggers the
                // fallback lookup below.
                connectionType = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                    connectionType = connectivityManager.getActiveNetworkInfo().getSubtype();
                }

                // Runs when the subtype came back unknown as well as when no active network info
                // was available.
                if (connectionType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    connectionType = NetworkUtils.fetchDataConnectionType(context);
                }
            }
            // Raw values 100 and 101 are folded into NETWORK_TYPE_NR before the LTE check, so they
            // never reach that check as 100 or 101.
            if (connectionType != null && (connectionType == 100 || connectionType == 101)) {
                connectionType = TelephonyManager.NETWORK_TYPE_NR;
            }
            // LTE (13) or LTE carrier aggregation (19) may actually be backed by 5G NR
            if (connectionType != null &&
                    (connectionType == TelephonyManager.NETWORK_TYPE_LTE ||
                            connectionType == 19)) {
                // A null NR state leaves LTE or 19 unchanged.
                Integer nrState = NetworkUtils.getNrState(context);
                if (nrState != null && (nrState == 100 || nrState == 101)) {
                    connectionType = TelephonyManager.NETWORK_TYPE_NR;
                }
            }

            // The human-readable label comes from a separate NetworkUtils call and does not pass
            // through the remapping above, so it can differ from the numeric type.
            connectionTypeHuman = NetworkUtils.getNetworkType(context);
        }

        /**
         * Stores a copy, so later changes to the caller's Server object do not reach the built
         * result.
         */
        public Builder targetServer(Server server) {
            this.server = new Server(server);
            return this;
        }

        /**
         * A null date throws NullPointerException here; only the millisecond value is kept.
         */
        public Builder date(Date date) {
            this.dateInMillis = date.getTime();
            return this;
        }

        /**
         * If never called, ping stays null and the built result fails isPingValid().
         */
        public Builder ping(int ping) {
            this.ping = ping;
            return this;
        }

        public Builder jitter(int jitter) {
            this.jitter = jitter;
            return this;
        }

        public Builder downloadSpeed(float downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public Builder uploadSpeed(float uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        public Builder length(long length) {
            this.length = length;
            return this;
        }

        /**
         * Narrowed to float, which keeps about seven significant digits; 123.456789012 is stored
         * as roughly 123.45679. Latitude and accuracy are narrowed the same way, while altitude
         * below keeps full double precision.
         */
        public Builder longitude(double longitude) {
            this.longitude = (float) longitude;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = (float) latitude;
            return this;
        }

        public Builder accuracy(double accuracy) {
            this.accuracy = (float) accuracy;
            return this;
        }

        public Builder speed(float speed) {
            this.speed = speed;
            return this;
        }

        public Builder altitude(double altitude) {
            this.altitude = altitude;
            return this;
        }

        public Builder downloadTransferredMb(double transferredMb) {
            this.downloadTransferredMb = transferredMb;
            return this;
        }

        public Builder uploadTransferredMb(double transferredMb) {
            this.uploadTransferredMb = transferredMb;
            return this;
        }

        /**
         * Copies the list so the caller may keep filling or clearing its own. A null argument
         * throws NullPointerException from the ArrayList copy constructor, and the same holds for
         * the other list setters.
         */
        public Builder downloadSamples(ArrayList<Long> downloadSamples) {
            this.downloadSamples = new ArrayList<>(downloadSamples);
            return this;
        }

        public Builder uploadSamples(ArrayList<Long> uploadSamples) {
            this.uploadSamples = new ArrayList<>(uploadSamples);
            return this;
        }

        /**
         * Takes a boxed Float, so null may be passed to leave the cross-traffic value absent; the
         * same holds for the three setters after it.
         */
        public Builder downloadCrossTrafficSpeed(Float downloadCrossTrafficSpeed) {
            this.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
            return this;
        }

        public Builder uploadCrossTrafficSpeed(Float uploadCrossTrafficSpeed) {
            this.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
            return this;
        }

        public Builder downloadCrossTrafficTransferredMb(Float downloadCrossTrafficTransferredMb) {
            this.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
            return this;
        }

        public Builder uploadCrossTrafficTransferredMb(Float uploadCrossTrafficTransferredMb) {
            this.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
            return this;
        }

        public Builder crossTrafficStatsErrors(String crossTrafficStatsErrors) {
            this.crossTrafficStatsErrors = crossTrafficStatsErrors;
            return this;
        }

        public Builder pingToRouterSamples(ArrayList<Double> samples) {
            this.pingToRouterSamples = new ArrayList<>(samples);
            return this;
        }

        public Builder RSSISamples(ArrayList<Integer> samples) {
            this.RSSISamples = new ArrayList<>(samples);
            return this;
        }

        public Builder linkSpeedSamples(ArrayList<Double> linkSpeedSamples) {
            this.linkSpeedSamples = new ArrayList<>(linkSpeedSamples);
            return this;
        }

        public Builder downloadThreadsUsed(int downloadThreadsUsed) {
            this.downloadThreadsUsed = downloadThreadsUsed;
            return this;
        }

        public Builder uploadThreadsUsed(int uploadThreadsUsed) {
            this.uploadThreadsUsed = uploadThreadsUsed;
            return this;
        }

        /**
         * Stores a copy, so the result keeps the options as they were when this setter ran.
         */
        public Builder testOptions(SpeedTestOptions testOptions) {
            this.testOptions = new SpeedTestOptions(testOptions);
            return this;
        }

        /**
         * Accepts any List and converts it to an ArrayList copy, because the result exposes these
         * samples as ArrayList.
         */
        public Builder preTestPingSamples(List<Float> samples) {
            this.preTestPingSamples = new ArrayList<>(samples);
            return this;
        }

        public Builder uploadUsedThreadSamples(List<Integer> usedThreadSamples) {
            this.uploadUsedThreadSamples = new ArrayList<>(usedThreadSamples);
            return this;
        }

        public Builder downloadUsedThreadSamples(List<Integer> usedThreadSamples) {
            this.downloadUsedThreadSamples = new ArrayList<>(usedThreadSamples);
            return this;
        }

        /**
         * Performs no checks: missing values pass through as null or zero, and callers use
         * isValid() on the result. Lists are handed over by reference, so calling build() twice on
         * one builder yields results that share the same sample lists.
         */
        public SpeedTestResult build() {
            SpeedTestResult speedTestResult = new SpeedTestResult();
            speedTestResult.connectionType = connectionType;
            speedTestResult.connectionTypeHuman = connectionTypeHuman;
            speedTestResult.downloadSpeed = downloadSpeed;
            speedTestResult.uploadSpeed = uploadSpeed;
            speedTestResult.ping = ping;
            // Boxing the primitive location fields means getLocationLatitude() and the related
            // getters return 0, not null, when no location was supplied.
            speedTestResult.locationLongitude = longitude;
            speedTestResult.locationLatitude = latitude;
            speedTestResult.locationAltitude = altitude;
            speedTestResult.locationAccuracy = accuracy;
            speedTestResult.locationSpeed = speed;
            speedTestResult.downloadTransferredMb = downloadTransferredMb;
            speedTestResult.uploadTransferredMb = uploadTransferredMb;
            speedTestResult.dateInMillis = dateInMillis;
            speedTestResult.server=server;
            // serverInfo is taken once from printInfo() at build time; with no server it stays
            // null and hasServerInfo() returns false.
            if (server != null) {
                speedTestResult.serverInfo = server.printInfo();
            }
            speedTestResult.length = length;
            speedTestResult.downloadSamples = downloadSamples;
            speedTestResult.uploadSamples = uploadSamples;
            speedTestResult.linkSpeedSamples = linkSpeedSamples;
            speedTestResult.pingToRouterSamples = pingToRouterSamples;
            speedTestResult.RSSISamples = RSSISamples;
            speedTestResult.downloadCrossTrafficSpeed = downloadCrossTrafficSpeed;
            speedTestResult.uploadCrossTrafficSpeed = uploadCrossTrafficSpeed;
            speedTestResult.downloadCrossTrafficTransferredMb = downloadCrossTrafficTransferredMb;
            speedTestResult.uploadCrossTrafficTransferredMb = uploadCrossTrafficTransferredMb;
            speedTestResult.crossTrafficStatsErrors = crossTrafficStatsErrors;
            speedTestResult.downloadThreadsUsed = downloadThreadsUsed;
            speedTestResult.uploadThreadsUsed = uploadThreadsUsed;
            speedTestResult.testOptions = testOptions;
            speedTestResult.jitter = jitter;
            speedTestResult.preTestPingSamples = preTestPingSamples;
            speedTestResult.downloadUsedThreadSamples = downloadUsedThreadSamples;
            speedTestResult.uploadUsedThreadSamples = uploadUsedThreadSamples;

            return speedTestResult;
        }
    }

    /**
     * Kept fixed so that serialized results remain readable across changes to the class, as long
     * as those changes are compatible.
     */
    private final static long serialVersionUID = 0L;

    /**
     * Same encoding as the Builder's field: -1 for Wi-Fi, otherwise a TelephonyManager network
     * type.
     */
    private int connectionType;
    private Server server;
    /**
     * Text snapshot of the server taken when the result was built; later changes to server do not
     * update it.
     */
    private String serverInfo;
    private String connectionTypeHuman;
    private Float downloadSpeed;

    private Float uploadSpeed;

    private Float locationLongitude;
    private Float locationLatitude;
    private Double locationAltitude;
    private Float locationAccuracy;
    private Float locationSpeed;
    private double downloadTransferredMb;
    private double uploadTransferredMb;
    private Integer ping;
    private long dateInMillis;
    private long length;

    private ArrayList<Long> downloadSamples;
    private ArrayList<Long> uploadSamples;

    private ArrayList<Double> pingToRouterSamples;
    private ArrayList<Integer> RSSISamples;
    private ArrayList<Double> linkSpeedSamples;
    private Float downloadCrossTrafficSpeed;
    private Float uploadCrossTrafficSpeed;
    private Float downloadCrossTrafficTransferredMb;
    private Float uploadCrossTrafficTransferredMb;
    private String crossTrafficStatsErrors;
    private int downloadThreadsUsed;

    private int uploadThreadsUsed;
    private SpeedTestOptions testOptions;
    private Integer jitter;

    private ArrayList<Float> preTestPingSamples;
    private ArrayList<Integer> downloadUsedThreadSamples;
    private ArrayList<Integer> uploadUsedThreadSamples;

    /**
     * Private, so instances come only from Builder.build().
     */
    private SpeedTestResult() {
    }

    /**
     * Prints a chosen subset of fields for logging; sample lists, location and cross-traffic byte
     * counts are left out.
     */
    @Override
    public String toString() {
        return "SpeedTestResult{" +
                "dateInMillis=" + dateInMillis +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadCrossTrafficSpeed=" + downloadCrossTrafficSpeed +
                ", uploadCrossTrafficSpeed=" + uploadCrossTrafficSpeed +
                ", ping=" + ping +
                ", jitter=" + jitter +
                ", downloadTransferredMb=" + downloadTransferredMb +
                ", uploadTransferredMb=" + uploadTransferredMb +
                ", connectionTypeHuman='" + connectionTypeHuman + '\'' +
                ", serverInfo='" + server + '\'' +
                ", lengthInMillis=" + length +
                ", downloadThreadsUsed=" + downloadThreadsUsed +
                ", uploadThreadsUsed=" + uploadThreadsUsed +
                ", testOptions=" + testOptions +
                '}';
    }

    /**
     * True only when all four checks pass. A result with a server, ping 0 and both speeds at 0.0
     * still counts as valid.
     */
    public boolean isValid() {
        return isServerValid() && isPingValid() && isDownloadSpeedValid() && isUploadSpeedValid();
    }

    /**
     * Checks the Server object, not serverInfo, so a server whose printInfo() was empty still
     * passes.
     */
    public boolean isServerValid() {
        return getServer() != null;
    }

    /**
     * A missing or negative ping counts as invalid. Zero counts as valid.
     */
    public boolean isPingValid() {
        return getPing() != null && getPing() >= 0;
    }

    /**
     * NaN fails the >= 0 comparison, so a NaN speed is invalid just like null or a negative value
     * such as -1.
     */
    public boolean isDownloadSpeedValid() {
        return getDownloadSpeed() != null && getDownloadSpeed() >= 0;
    }

    public boolean isUploadSpeedValid() {
        return getUploadSpeed() != null && getUploadSpeed() >= 0;
    }

    /**
     * Builds a new Date on every call, so changing the returned object does not alter the stored
     * time.
     */
    public Date getDate() {
        return new Date(dateInMillis);
    }

    public Float getDownloadSpeed() {
        return downloadSpeed;
    }

    public Float getUploadSpeed() {
        return uploadSpeed;
    }

    /**
     * These location setters can overwrite the built values after construction, including with
     * null, which the builder path cannot produce.
     */
    public void setLocationLatitude(Float locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationAltitude(Double locationAltitude) {
        this.locationAltitude = locationAltitude;
    }

    public void setLocationLongitude(Float locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationAccuracy(Float locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setLocationSpeed(Float locationSpeed) {
        this.locationSpeed = locationSpeed;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public String getConnectionTypeHuman() {
        return connectionTypeHuman;
    }

    /**
     * Returns the same field as getConnectionType().
     */
    public int getConnectionTypeId() {
        return connectionType;
    }

    public Integer getPing() {
        return ping;
    }

    public Integer getJitter() {
        return jitter;
    }

    /**
     * Replaces whatever the builder set, and a ping that was null becomes non-null.
     */
    public void setPing(int ping) {
        this.ping = ping;
    }

    public boolean hasPing() {
        return ping != null;
    }

    public boolean hasDownloadSpeed() {
        return downloadSpeed != null;
    }

    public boolean hasUploadSpeed() {
        return uploadSpeed != null;
    }

    /**
     * Treats an empty string the same as a missing one.
     */
    public boolean hasServerInfo() {
        return serverInfo != null && !serverInfo.equals("");
    }

    public String getServerInfo() {
        return serverInfo;
    }

    public Server getServer() {
        return server;
    }

    public long getLength() {
        return length;
    }

    public Float getLocationLatitude() {
        return locationLatitude;
    }

    public Double getLocationAltitude() {
        return locationAltitude;
    }

    public Float getLocationLongitude() {
        return locationLongitude;
    }

    public Float getLocationAccuracy() {
        return locationAccuracy;
    }

    public Float getLocationSpeed() {
        return locationSpeed;
    }

    public double getDownloadTransferredMb() {
        return downloadTransferredMb;
    }

    public double getUploadTransferredMb() {
        return uploadTransferredMb;
    }

    public Float getDownloadCrossTrafficSpeed() {
        return downloadCrossTrafficSpeed;
    }

    public Float getUploadCrossTrafficSpeed() {
        return uploadCrossTrafficSpeed;
    }

    public Float getDownloadCrossTrafficTransferredMb() {
        return downloadCrossTrafficTransferredMb;
    }

    public Float getUploadCrossTrafficTransferredMb() {
        return uploadCrossTrafficTransferredMb;
    }

    public String getCrossTrafficStatsErrors() {
        return crossTrafficStatsErrors;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this result. It
     * is null if the builder never received samples, and the same applies to the other sample
     * getters.
     */
    public ArrayList<Long> getDownloadSamples() {
        return downloadSamples;
    }

    public ArrayList<Long> getUploadSamples() {
        return uploadSamples;
    }

    public ArrayList<Double> getLinkSpeedSamples() {
        return linkSpeedSamples;
    }

    public ArrayList<Double> getPingToRouterSamples() {
        return pingToRouterSamples;
    }

    public ArrayList<Integer> getRSSISamples() {
        return RSSISamples;
    }

    public ArrayList<Float> getPreTestPingSamples() {
        return preTestPingSamples;
    }

    public ArrayList<Integer> getDownloadUsedThreadSamples() {
        return downloadUsedThreadSamples;
    }

    public ArrayList<Integer> getUploadUsedThreadSamples() {
        return uploadUsedThreadSamples;
    }

    /**
     * Zero when the builder never set a thread count.
     */
    public int getDownloadThreadsUsed() {
        return downloadThreadsUsed;
    }

    public int getUploadThreadsUsed() {
        return uploadThreadsUsed;
    }

    /**
     * Null when the builder's testOptions() was never called.
     */
    public SpeedTestOptions getTestOptions() {
        return testOptions;
    }
}
