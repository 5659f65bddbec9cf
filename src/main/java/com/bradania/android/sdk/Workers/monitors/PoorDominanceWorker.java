/*
 * Builds a histogram, per sampled location, of how many cells on the serving cell's own LTE or
 * WCDMA channel are stronger than 5 below the serving cell's signal. The cell list comes from
 * PassiveMeasurementThread.previousSignal. recordSample copies the location and posts a task to a
 * private HandlerThread, which under the instance lock hands the list to the static
 * recordPoorDominance. That method finds the serving cell, counts the close same-channel cells and
 * bumps the histogram bucket for that count. appendTo and getData serialise the histogram through
 * NetworkUtils.sparseArrayToJson, and reset swaps in an empty one.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.util.SparseIntArray;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.network.NetworkUtils;
import com.bradania.android.sdk.network.RangeChecks.CdmaRanges;
import com.bradania.android.sdk.network.RangeChecks.CellRanges;

public class PoorDominanceWorker implements Worker {

    private Context context;
    private HandlerThread handlerThread;

    /**
     * Copy of the latest sample location, written outside the lock by recordSample; null keeps
     * hasData false.
     */
    private Location location = null;

    private volatile long startTime = -1;
    private volatile long lastSendTime = -1;

    /**
     * Histogram: the key is the number of close same-channel cells in one sample, and the value is
     * how many samples gave that number.
     */
    private SparseIntArray dominanceCounts;

    public PoorDominanceWorker(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public String getName() {
        return "PoorDominance";
    }

    @Override
    public synchronized Object getData(int type) {
        if(type == 2){
            return toJsonAll();
        }else if(type == 1){
            return toMap();
        }else if(type == 0){
            return toJsonNonZero();
        }
        return null;
    }

    @Override
    public synchronized void appendTo(JSONObject jsonObject, boolean includeLocation) {

        if(!hasData()){
            return;
        }

        lastSendTime = System.currentTimeMillis();

        // A failing put is swallowed, and the histogram is kept until reset().
        try {
            if(includeLocation){
                jsonObject.put("Location", LocationHelper.toJson(location));
            }

            if (dominanceCounts.size() > 0) {
                jsonObject.put("PoorDominance", NetworkUtils.sparseArrayToJson(dominanceCounts));
            }
        } catch (Exception e) {
        }

        startTime = -1;
        lastSendTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        // The histogram gains a key only when a sample yields a usable serving cell, so size > 0
        // means at least one such sample.
        return dominanceCounts.size() > 0 && location != null;
    }

    @Override
    public void release() {

    }

    @Override
    public void recordSample(Location location) {
        // Rebuilt once the old thread has terminated after stop(), since a quit looper accepts no
        // more posts.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PoorDominance");
            handlerThread.start();
        }

        this.location = new Location(location);

        Handler processorHandler = new Handler(handlerThread.getLooper());
        processorHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (PoorDominanceWorker.this) {
                    try {
                        if(startTime == -1){
                            startTime = System.currentTimeMillis();
                        }

                        // Below API 24 no sample is recorded; the static method repeats this check
                        // for callers that use it directly.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            return;
                        }

                        List<CellInfo> readings = PassiveMeasurementThread.previousSignal.cellInfoList;

                        // No list, or an empty one, means no serving cell can be found, so no
                        // bucket is touched.
                        if (readings == null || readings.isEmpty()) {
                            return;
                        }

                        recordPoorDominance(readings, dominanceCounts);
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    /**
     * Adds one sample to the dominanceCounts passed in, mutating it. It takes no lock itself, so
     * callers sharing an array must serialise calls, as the posted task does with the instance
     * lock.
     */
    public static void recordPoorDominance(List<CellInfo> cellInfoList, SparseIntArray dominanceCounts) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }

        // Integer.MAX_VALUE marks the serving strength or channel as not found.
        int servingRsrp = Integer.MAX_VALUE;
        int servingChannel = Integer.MAX_VALUE;
        String servingClass = "";

        // only the first registered cell is considered as the serving one
        for (CellInfo cell : cellInfoList) {
            // The loop stops at the first registered cell whatever its type; a registered cell
            // that is neither LTE nor WCDMA leaves the markers unset, so the sample is dropped.
            if (cell.isRegistered()) {
                if(cell instanceof CellInfoLte){
                    // On API 26 and up RSRP is tried first, then getDbm, then a level decoded from
                    // the ASU value; if none is accepted the strength stays unset and the sample
                    // is dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            CellRanges.validateRsrp(((CellInfoLte) cell).getCellSignalStrength().getRsrp()) != null) {
                        servingRsrp = ((CellInfoLte) cell).getCellSignalStrength().getRsrp();
                    } else if (CellRanges.validateRsrp(((CellInfoLte) cell).getCellSignalStrength().getDbm()) != null) {
                        servingRsrp = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                    } else if (CellRanges.decodeLevel(((CellInfoLte) cell).getCellSignalStrength().getAsuLevel()) != null) {
                        servingRsrp = CellRanges.decodeLevel(((CellInfoLte) cell).getCellSignalStrength().getAsuLevel());
                    }
                    servingChannel = ((CellInfoLte) cell).getCellIdentity().getEarfcn();
                    servingClass = "Lte";
                    break;
                }

                if(cell instanceof CellInfoWcdma){
                    // WCDMA strength comes from getDbm or from a level decoded from ASU, each
                    // checked with the CdmaRanges helpers.
                    if (CdmaRanges.validateRssi(((CellInfoWcdma) cell).getCellSignalStrength().getDbm()) != null) {
                        servingRsrp = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                    } else if (CdmaRanges.decodeLevel(((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel()) != null) {
                        servingRsrp = CdmaRanges.decodeLevel(((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel());
                    }
                    servingChannel = ((CellInfoWcdma) cell).getCellIdentity().getUarfcn();
                    servingClass = "Wcdma";
                    break;
                }
                break;
            }
        }

        // A serving cell whose channel reads Integer.MAX_VALUE also ends the sample here.
        if (servingRsrp == Integer.MAX_VALUE || servingChannel == Integer.MAX_VALUE) {
            return;
        }

        // Cells must be strictly above this value: with a serving RSRP of -100 the threshold is
        // -105, so -104 counts and -105 does not.
        int dominanceThreshold = servingRsrp - 5;
        int dominatedCount = 0;

        // Every cell is tested, the serving one included; it passes its own test, so a lone
        // serving cell gives a count of 1.
        for (CellInfo cell : cellInfoList) {
            if (cell instanceof CellInfoLte) {
                // MIN_VALUE stays when no strength is accepted, so an unreadable cell never passes
                // the threshold.
                int cellRsrp = Integer.MIN_VALUE;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        CellRanges.validateRsrp(((CellInfoLte) cell).getCellSignalStrength().getRsrp()) != null) {
                    cellRsrp = ((CellInfoLte) cell).getCellSignalStrength().getRsrp();
                } else if (CellRanges.validateRsrp(((CellInfoLte) cell).getCellSignalStrength().getDbm()) != null) {
                    cellRsrp = ((CellInfoLte) cell).getCellSignalStrength().getDbm();
                } else if (CellRanges.decodeLevel(((CellInfoLte) cell).getCellSignalStrength().getAsuLevel()) != null) {
                    cellRsrp = CellRanges.decodeLevel(((CellInfoLte) cell).getCellSignalStrength().getAsuLevel());
                }

                if (cellRsrp > dominanceThreshold) {
                    int channel = ((CellInfoLte) cell).getCellIdentity().getEarfcn();
                    // Only cells of the serving technology on the serving channel count; e.g. a
                    // strong WCDMA cell never counts when the serving cell is LTE.
                    if (channel == servingChannel && servingClass.contentEquals("Lte")) {
                        dominatedCount++;
                    }
                }
            } else if (cell instanceof CellInfoWcdma) {
                int cellRsrp = Integer.MIN_VALUE;

                if (CdmaRanges.validateRssi(((CellInfoWcdma) cell).getCellSignalStrength().getDbm()) != null) {
                    cellRsrp = ((CellInfoWcdma) cell).getCellSignalStrength().getDbm();
                } else if (CdmaRanges.decodeLevel(((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel()) != null) {
                    cellRsrp = CdmaRanges.decodeLevel(((CellInfoWcdma) cell).getCellSignalStrength().getAsuLevel());
                }

                if (cellRsrp > dominanceThreshold) {
                    int channel = ((CellInfoWcdma) cell).getCellIdentity().getUarfcn();
                    if (channel == servingChannel && servingClass.contentEquals("Wcdma")) {
                        dominatedCount++;
                    }
                }
            }
        }

        // Stored counts are at least 1, so the -1 default marks an absent key; e.g. a first sample
        // with count 3 stores {3:1}, and a second one makes it {3:2}.
        if (dominanceCounts.get(dominatedCount, -1) == -1) {
            dominanceCounts.put(dominatedCount, 1);
        } else {
            dominanceCounts.put(dominatedCount, dominanceCounts.get(dominatedCount) + 1);
        }
    }

    @Override
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }

        release();
    }

    @Override
    public synchronized void reset() {
        startTime = -1;
        lastSendTime = -1;

        // A new empty array rather than clearing the old one; location is kept.
        dominanceCounts = new SparseIntArray();
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    private String toJsonAll() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            // fixed sample values, not the recorded counts
            SparseIntArray fakeDominanceCounts = new SparseIntArray();
            fakeDominanceCounts.put(1, 2);
            fakeDominanceCounts.put(2, 3);
            fakeDominanceCounts.put(3, 3);

            jsonObject.put("PoorDominance", NetworkUtils.sparseArrayToJson(fakeDominanceCounts));
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    private HashMap<String, Object> toMap() {
        // Holds the serialised histogram under PoorDominance only when it has at least one key;
        // otherwise the map is empty.
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (dominanceCounts.size() != 0) {
                map.put("PoorDominance", NetworkUtils.sparseArrayToJson(dominanceCounts));
            }
        } catch (Exception e) {
        }
        return map;
    }

    private String toJsonNonZero() {
        // The recorded histogram as a JSON string, "{}" when it is empty, or null if serialising
        // throws.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            if (dominanceCounts.size() != 0) {
                jsonObject.put("PoorDominance", NetworkUtils.sparseArrayToJson(dominanceCounts));
            }
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
