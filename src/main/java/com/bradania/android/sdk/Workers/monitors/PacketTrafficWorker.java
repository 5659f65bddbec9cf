/*
 * Tallies, per sampled location, how mobile data is doing while the device is not on Wi-Fi. Each
 * recordSample call stores a copy of the location and posts a task to a private HandlerThread.
 * That task sorts the current downlink and uplink rates from BandwidthMonitor into four bands each
 * and counts the packet data state read from PassiveMeasurementThread.previousSignal. The posted
 * task and the synchronized reporting methods share the counters through the instance lock.
 * appendTo writes only non-zero counters, and only once a location is set and some counter is
 * positive; getData renders the same counters in three shapes, and reset clears them.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.BandwidthMonitor;
import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.network.NetworkUtils;

public class PacketTrafficWorker implements Worker {

    /**
     * Application context taken in the constructor; the sampling task uses it for the Wi-Fi check.
     */
    private Context context;
    /**
     * Created on the first recordSample and recreated once a previous thread has terminated after
     * stop(); all sampling tasks run on its looper one at a time.
     */
    private HandlerThread handlerThread;

    /**
     * Copy of the most recent sample location, written by recordSample on the caller's thread
     * outside the lock; hasData treats null as no data.
     */
    private Location location = null;

    /**
     * -1 means unset: startTime is stamped by the first processed sample after a reset or a send,
     * and appendTo stamps lastSendTime and then sets both back to -1 before returning.
     */
    private volatile long startTime = -1;
    private volatile long lastSendTime = -1;

    /**
     * Reassigned from BandwidthMonitor.getInstance() on every processed sample.
     */
    private BandwidthMonitor monitor;

    /**
     * Downlink bands: exactly one of these four grows for each processed sample whose truncated
     * rate is non-negative.
     */
    private int dlMipExcel;
    private int dlMipGood;
    private int dlMipMod;
    private int dlMipPoor;

    /**
     * Uplink counterparts, banded with the same 5, 3 and 1 cut-offs as the downlink.
     */
    private int ulMipExcel;
    private int ulMipGood;
    private int ulMipMod;
    private int ulMipPoor;

    /**
     * One counter per TelephonyManager data state; a sample adds to at most one of them, and to
     * none when the state reads Integer.MAX_VALUE.
     */
    private int psConnected;
    private int psConnecting;
    private int psDisconnected;
    private int psSuspended;
    private int psUnknown;

    public PacketTrafficWorker(Context context) {
        this.context = context.getApplicationContext();
        // Starts every counter at zero and both timestamps at -1.
        reset();
    }

    @Override
    public String getName() {
        return "PacketTrafficAndQuality";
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

        // Nothing is written unless some counter is positive and a location has been recorded, so
        // in that case the caller's object is left untouched.
        if(!hasData()){
            return;
        }

        lastSendTime = System.currentTimeMillis();

        // A JSONException from put ends the writes silently, so keys already added stay and later
        // ones are skipped. Counters are not cleared here; only reset() does that.
        try {
            if (includeLocation) {
                jsonObject.put("Location", LocationHelper.toJson(location));
            }

            if (dlMipExcel != 0) {
                jsonObject.put("DL_MIP_Excel", dlMipExcel);
            }
            if (dlMipGood != 0) {
                jsonObject.put("DL_MIP_Good", dlMipGood);
            }
            if (dlMipMod != 0) {
                jsonObject.put("DL_MIP_Mod", dlMipMod);
            }
            if (dlMipPoor != 0) {
                jsonObject.put("DL_MIP_Poor", dlMipPoor);
            }
            if (ulMipExcel != 0) {
                jsonObject.put("UL_MIP_Excel", ulMipExcel);
            }
            if (ulMipGood != 0) {
                jsonObject.put("UL_MIP_Good", ulMipGood);
            }
            if (ulMipMod != 0) {
                jsonObject.put("UL_MIP_Mod", ulMipMod);
            }
            if (ulMipPoor != 0) {
                jsonObject.put("UL_MIP_Poor", ulMipPoor);
            }
            if (psConnected != 0) {
                jsonObject.put("PS_Connected", psConnected);
            }
            if (psConnecting != 0) {
                jsonObject.put("PS_Connecting", psConnecting);
            }
            if (psDisconnected != 0) {
                jsonObject.put("PS_Disconnected", psDisconnected);
            }
            if (psSuspended != 0) {
                jsonObject.put("PS_Suspended", psSuspended);
            }
            if (psUnknown != 0) {
                jsonObject.put("PS_Unknown", psUnknown);
            }
        } catch (Exception e) {
        }

        // Both timestamps go back to -1, so the next processed sample stamps a fresh startTime.
        startTime = -1;
        lastSendTime = -1;
    }

    @Override
    public synchronized boolean hasData() {
        // Counters only grow, so the sum turns positive once any sample is counted; e.g. one
        // sample that only raised psConnected gives 1 > 0, which together with a stored location
        // is enough.
        return (dlMipExcel + dlMipGood + dlMipMod + dlMipPoor +
                ulMipExcel + ulMipGood + ulMipMod + ulMipPoor +
                psConnected + psConnecting + psDisconnected + psSuspended + psUnknown) > 0 &&
                location != null;
    }

    @Override
    public void release() {

    }

    @Override
    public void recordSample(Location location) {
        // quit() in stop() eventually leaves the thread TERMINATED, and a quit looper accepts no
        // posts, so a fresh thread is started here.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("PacketTrafficAndQuality");
            handlerThread.start();
        }

        // Stored before the task is posted, so hasData sees the location even if the task later
        // returns early and counts nothing.
        this.location = new Location(location);

        // A new Handler is made per call, but all of them share the one looper, so tasks run in
        // posting order.
        Handler processorHandler = new Handler(handlerThread.getLooper());
        processorHandler.post(new Runnable() {
            @Override
            public void run() {
                // Takes the same lock as getData, appendTo, hasData and reset, so a report never
                // sees a half-applied sample.
                synchronized (PacketTrafficWorker.this) {
                    try {
                        // Set before the early returns below, so even a skipped sample opens the
                        // period.
                        if(startTime == -1){
                            startTime = System.currentTimeMillis();
                        }

                        // On API 26 and above a sample is dropped when the last signal reading is
                        // marked invalid; older versions skip this check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (!PassiveMeasurementThread.previousSignal.validSignal) {
                                return;
                            }
                        }

                        // Samples taken while Wi-Fi is connected raise no counter, keeping the
                        // tallies to mobile data.
                        if (NetworkUtils.isWifiConnected(context)) {
                            return;
                        }

                        int ps = PassiveMeasurementThread.previousSignal.dataState;

                        // Integer.MAX_VALUE marks an unset data state; the five state constants
                        // are distinct, so at most one counter grows.
                        if (ps != Integer.MAX_VALUE) {
                            if (ps == TelephonyManager.DATA_CONNECTED) {
                                psConnected++;
                            }
                            if (ps == TelephonyManager.DATA_CONNECTING) {
                                psConnecting++;
                            }
                            if (ps == TelephonyManager.DATA_DISCONNECTED) {
                                psDisconnected++;
                            }
                            if (ps == TelephonyManager.DATA_SUSPENDED) {
                                psSuspended++;
                            }
                            if (ps == TelephonyManager.DATA_UNKNOWN) {
                                psUnknown++;
                            }
                        }

                        monitor = BandwidthMonitor.getInstance();

                        // The cast truncates toward zero: a rate of 4.9 becomes 4 and lands in
                        // Good, -0.5 becomes 0 and lands in Poor, and -1.2 becomes -1 and is not
                        // counted.
                        int dl = (int) monitor.getRxSpeed();

                        // Negative values are skipped, so the four downlink counters can sum to
                        // fewer than the samples processed.
                        if (dl >= 0) {
                            if (dl >= 5) {
                                dlMipExcel++;
                            } else if (dl >= 3) {
                                dlMipGood++;
                            } else if (dl >= 1) {
                                dlMipMod++;
                            } else {
                                // dl is 0 at this point
                                dlMipPoor++;
                            }
                        }

                        // Same truncation and bands as the downlink: e.g. 3.0 gives Good and 0.9
                        // becomes 0 and gives Poor.
                        int ul = (int) monitor.getTxSpeed();

                        if (ul >= 0) {
                            if (ul >= 5) {
                                ulMipExcel++;
                            } else if (ul >= 3) {
                                ulMipGood++;
                            } else if (ul >= 1) {
                                ulMipMod++;
                            } else {
                                // ul is 0 at this point
                                ulMipPoor++;
                            }
                        }

                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }

    @Override
    public void stop() {
        // Only quits the looper; counters and location are kept, and a later recordSample replaces
        // the thread once it has terminated.
        if (handlerThread != null) {
            handlerThread.quit();
        }

        release();
    }

    @Override
    public synchronized void reset() {
        // Clears every counter and timestamp but keeps location, so hasData stays false until a
        // new sample is counted.
        startTime = -1;
        lastSendTime = -1;

        dlMipExcel = 0;
        dlMipGood = 0;
        dlMipMod = 0;
        dlMipPoor = 0;
        ulMipExcel = 0;
        ulMipGood = 0;
        ulMipMod = 0;
        ulMipPoor = 0;
        psConnected = 0;
        psConnecting = 0;
        psDisconnected = 0;
        psSuspended = 0;
        psUnknown = 0;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    /**
     * Writes all 13 counters, zeros included; if any put throws, null is returned instead of a
     * partial object.
     */
    private String toJsonAll() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("DL_MIP_Excel", dlMipExcel);
            jsonObject.put("DL_MIP_Good", dlMipGood);
            jsonObject.put("DL_MIP_Mod", dlMipMod);
            jsonObject.put("DL_MIP_Poor", dlMipPoor);
            jsonObject.put("UL_MIP_Excel", ulMipExcel);
            jsonObject.put("UL_MIP_Good", ulMipGood);
            jsonObject.put("UL_MIP_Mod", ulMipMod);
            jsonObject.put("UL_MIP_Poor", ulMipPoor);
            jsonObject.put("PS_Connected", psConnected);
            jsonObject.put("PS_Connecting", psConnecting);
            jsonObject.put("PS_Disconnected", psDisconnected);
            jsonObject.put("PS_Suspended", psSuspended);
            jsonObject.put("PS_Unknown", psUnknown);
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }

    private HashMap<String, Object> toMap() {
        // Values are stored as strings, unlike in the JSON forms; an empty map means no counter
        // has been raised.
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (dlMipExcel != 0) {
                map.put("DL_MIP_Excel", String.valueOf(dlMipExcel));
            }
            if (dlMipGood != 0) {
                map.put("DL_MIP_Good", String.valueOf(dlMipGood));
            }
            if (dlMipMod != 0) {
                map.put("DL_MIP_Mod", String.valueOf(dlMipMod));
            }
            if (dlMipPoor != 0) {
                map.put("DL_MIP_Poor", String.valueOf(dlMipPoor));
            }
            if (ulMipExcel != 0) {
                map.put("UL_MIP_Excel", String.valueOf(ulMipExcel));
            }
            if (ulMipGood != 0) {
                map.put("UL_MIP_Good", String.valueOf(ulMipGood));
            }
            if (ulMipMod != 0) {
                map.put("UL_MIP_Mod", String.valueOf(ulMipMod));
            }
            if (ulMipPoor != 0) {
                map.put("UL_MIP_Poor", String.valueOf(ulMipPoor));
            }
            if (psConnected != 0) {
                map.put("PS_Connected", String.valueOf(psConnected));
            }
            if (psConnecting != 0) {
                map.put("PS_Connecting", String.valueOf(psConnecting));
            }
            if (psDisconnected != 0) {
                map.put("PS_Disconnected", String.valueOf(psDisconnected));
            }
            if (psSuspended != 0) {
                map.put("PS_Suspended", String.valueOf(psSuspended));
            }
            if (psUnknown != 0) {
                map.put("PS_Unknown", String.valueOf(psUnknown));
            }
        } catch (Exception e) {
        }
        return map;
    }

    private String toJsonNonZero() {
        // Same keys as appendTo but without Location, returned as a string; when every counter is
        // zero this yields "{}".
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            if (dlMipExcel != 0) {
                jsonObject.put("DL_MIP_Excel", dlMipExcel);
            }
            if (dlMipGood != 0) {
                jsonObject.put("DL_MIP_Good", dlMipGood);
            }
            if (dlMipMod != 0) {
                jsonObject.put("DL_MIP_Mod", dlMipMod);
            }
            if (dlMipPoor != 0) {
                jsonObject.put("DL_MIP_Poor", dlMipPoor);
            }
            if (ulMipExcel != 0) {
                jsonObject.put("UL_MIP_Excel", ulMipExcel);
            }
            if (ulMipGood != 0) {
                jsonObject.put("UL_MIP_Good", ulMipGood);
            }
            if (ulMipMod != 0) {
                jsonObject.put("UL_MIP_Mod", ulMipMod);
            }
            if (ulMipPoor != 0) {
                jsonObject.put("UL_MIP_Poor", ulMipPoor);
            }
            if (psConnected != 0) {
                jsonObject.put("PS_Connected", psConnected);
            }
            if (psConnecting != 0) {
                jsonObject.put("PS_Connecting", psConnecting);
            }
            if (psDisconnected != 0) {
                jsonObject.put("PS_Disconnected", psDisconnected);
            }
            if (psSuspended != 0) {
                jsonObject.put("PS_Suspended", psSuspended);
            }
            if (psUnknown != 0) {
                jsonObject.put("PS_Unknown", psUnknown);
            }
        } catch (Exception e) {
            jsonObject = null;
        }
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
