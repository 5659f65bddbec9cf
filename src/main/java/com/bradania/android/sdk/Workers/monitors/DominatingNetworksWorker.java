/*
 * Tallies passive samples by network family (GSM/GPRS/EDGE, UMTS, 5G, HSDPA/HSUPA/HSPA, HSPA+, LTE
 * and Wi-Fi), split into idle, voice and data, and reports the tallies as JSON text, a map or
 * fields added to a caller's JSONObject. recordSample copies the location on the caller's thread,
 * then posts the counting work to a lazily started HandlerThread that reads the latest network,
 * call and data state from PassiveMeasurementThread.previousSignal. The counting task, reset,
 * hasData, appendTo and getData all lock this instance, so counts are never read while a sample is
 * half counted. appendTo and getData only read the counters; they grow until reset() zeroes them.
 */
package com.bradania.android.sdk.Workers.monitors;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import java.util.HashMap;

import org.json.JSONObject;

import com.bradania.android.sdk.Helpers.LocationHelper;
import com.bradania.android.sdk.network.NetworkUtils;

/**
 * Implements Worker through twenty int counters, a copied location, two timers and one background
 * thread used only for counting.
 */
public class DominatingNetworksWorker implements Worker {

    /**
     * Application context from the constructor argument, used only by the Wi-Fi checks in the
     * counting task.
     */
    private Context context;
    /**
     * Each counter is raised only by the task posted in recordSample and set back to 0 only by
     * reset().
     */
    private int gsmIdleCount;
    private int gsmVoiceCount;
    private int gsmDataCount;
    private int g3IdleCount;
    private int g3VoiceCount;
    private int g3DataCount;
    private int fiveGIdleCount;
    private int fiveGVoiceCount;
    private int fiveGDataCount;
    private int hspaIdleCount;
    private int hspaVoiceCount;
    private int hspaDataCount;
    private int hspaPlusIdleCount;
    private int hspaPlusVoiceCount;
    private int hspaPlusDataCount;
    private int lteIdleCount;
    private int lteVoiceCount;
    private int lteDataCount;
    private int wifiIdleCount;
    private int wifiDataCount;

    /**
     * Copy of the last non-null sample location; stays null until the first such sample, and
     * reset() does not clear it.
     */
    private Location location = null;
    /**
     * Set to the current time by the first sample after a reset or an appendTo that gets past the
     * unknown-state check; -1 means no such sample since.
     */
    private volatile long startTime = -1;
    /**
     * Set at the start of appendTo and set back to -1 at the end of the same call, so outside
     * appendTo it reads -1.
     */
    private volatile long sendTime = -1;
    /**
     * Created by recordSample on first use, and created anew once the previous thread has reached
     * TERMINATED, for example after stop() quit it.
     */
    private HandlerThread handlerThread;

    /**
     * Calls reset() so a new worker starts in the same state reset() leaves behind.
     */
    public DominatingNetworksWorker(Context context) {
        this.context = context.getApplicationContext();
        reset();
    }

    @Override
    public String getName() {
        // The same text names the HandlerThread started in recordSample.
        return "DominatingNetworks";
    }

    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Selects the output form: 0 gives JSON text of the non-zero counts, 1 a map of the non-zero
     * counts as strings, 2 JSON text of all twenty counts, and any other value null. Holding the
     * lock keeps the counting task from changing counts while they are copied.
     */
    @Override
    public synchronized Object getData(final int what) {
        if (what == 0) {
            return toJsonNonZero();
        } else if (what == 1) {
            return toMap();
        } else if (what == 2) {
            return toJsonAll();
        }
        return null;
    }

    /**
     * Zeroes all twenty counters and sets both timers to -1; location and handlerThread are left
     * as they are, so one new counted sample is enough for hasData to be true again.
     */
    @Override
    public synchronized void reset() {
        startTime = -1;
        sendTime = -1;
        gsmIdleCount = 0;
        gsmVoiceCount = 0;
        gsmDataCount = 0;
        g3IdleCount = 0;
        g3VoiceCount = 0;
        g3DataCount = 0;
        hspaIdleCount = 0;
        hspaVoiceCount = 0;
        hspaDataCount = 0;
        hspaPlusIdleCount = 0;
        hspaPlusVoiceCount = 0;
        hspaPlusDataCount = 0;
        lteIdleCount = 0;
        lteVoiceCount = 0;
        lteDataCount = 0;
        wifiIdleCount = 0;
        wifiDataCount = 0;

        fiveGIdleCount = 0;
        fiveGVoiceCount = 0;
        fiveGDataCount = 0;
    }

    @Override
    public void recordSample(Location location) {
        // A null location is dropped before any thread work, so nothing is counted and the stored
        // location keeps its old value.
        if(location == null){
            return;
        }
        // Not synchronized; the thread is created and started here on the caller's thread before
        // any task is posted to it.
        if (handlerThread == null || handlerThread.getState() == Thread.State.TERMINATED) {
            handlerThread = new HandlerThread("DominatingNetworks");
            handlerThread.start();
        }
        // The Location copy constructor detaches the stored value from the caller's object. It is
        // assigned outside the lock, before the posted task counts, so for a short time location
        // can be newer than the counts.
        this.location = new Location(location);
        // Each call builds a new Handler on the same looper; tasks run one at a time in the order
        // they were posted.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Locks the outer instance, the same monitor used by the synchronized methods, so
                // appendTo and getData never see a sample half counted.
                synchronized (DominatingNetworksWorker.this) {
                    try {
                        // The shared signal is read when the task runs, not when recordSample was
                        // called, so a task that runs late counts the state current at that
                        // moment.
                        int dataState = PassiveMeasurementThread.previousSignal.dataState;
                        int networkType = PassiveMeasurementThread.previousSignal.networkType;
                        int callState = PassiveMeasurementThread.previousSignal.callState;

                        // A sample with Integer.MAX_VALUE in any of the three fields is skipped
                        // before startTime is set or any counter changes.
                        if (dataState == Integer.MAX_VALUE || networkType == Integer.MAX_VALUE || callState == Integer.MAX_VALUE) {
                            return;
                        }

                        // Set even for a sample that then counts nothing, such as an idle call
                        // state with connected data.
                        if (startTime == -1) {
                            startTime = System.currentTimeMillis();
                        }

                        // Every network family below follows the same split. An idle call state
                        // without a connected data state is idle. Another call state without connected
                        // data is voice. Another call state with connected data is data. An idle call
                        // state together with connected data matches none of these and counts nothing.
                        if ((networkType == TelephonyManager.NETWORK_TYPE_GSM ||
                                networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                                networkType == TelephonyManager.NETWORK_TYPE_EDGE) &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            gsmIdleCount++;
                        }

                        // Example: EDGE with CALL_STATE_OFFHOOK and DATA_DISCONNECTED fails the
                        // idle check above and the data check below and adds one to gsmVoiceCount
                        // only.
                        if ((networkType == TelephonyManager.NETWORK_TYPE_GSM ||
                                networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                                networkType == TelephonyManager.NETWORK_TYPE_EDGE) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            gsmVoiceCount++;
                        }

                        if ((networkType == TelephonyManager.NETWORK_TYPE_GSM ||
                                networkType == TelephonyManager.NETWORK_TYPE_GPRS ||
                                networkType == TelephonyManager.NETWORK_TYPE_EDGE) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            gsmDataCount++;
                        }

                        // UMTS is the only type in the 3G family; HSDPA, HSUPA and HSPA count as
                        // HSPA and HSPAP as HSPA+, so a sample adds to at most one of the GSM, 3G,
                        // HSPA, HSPA+ and LTE counters.
                        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            g3IdleCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            g3VoiceCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_UMTS &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            g3DataCount++;
                        }

                        // Membership in the 5G family is decided by NetworkUtils.isNetworkType5G
                        // alone; this check does not exclude types that also match another family
                        // here.
                        if (NetworkUtils.isNetworkType5G(networkType) &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            fiveGIdleCount++;
                        }

                        if (NetworkUtils.isNetworkType5G(networkType) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            fiveGVoiceCount++;
                        }

                        if (NetworkUtils.isNetworkType5G(networkType) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            fiveGDataCount++;
                        }


                        // Types matched by none of the family checks and not accepted by
                        // isNetworkType5G add to no cellular counter.
                        if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSPA) &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            hspaIdleCount++;
                        }

                        if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSPA) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            hspaVoiceCount++;
                        }

                        if ((networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                                networkType == TelephonyManager.NETWORK_TYPE_HSPA) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            hspaDataCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            hspaPlusIdleCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            hspaPlusVoiceCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_HSPAP &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            hspaPlusDataCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            lteIdleCount++;
                        }

                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            lteVoiceCount++;
                        }

                        // Example: LTE with CALL_STATE_OFFHOOK and DATA_CONNECTED adds one to
                        // lteDataCount; if Wi-Fi is connected at the same time, the Wi-Fi data
                        // check below also adds one to wifiDataCount.
                        if (networkType == TelephonyManager.NETWORK_TYPE_LTE &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            lteDataCount++;
                        }

                        // The Wi-Fi check does not look at the cellular type, so a sample can add to a
                        // Wi-Fi counter and a cellular counter at once. Wi-Fi has only idle and data
                        // counts. A non-idle call state without connected data adds nothing for Wi-Fi.
                        if (NetworkUtils.isWifiConnected(context) &&
                                callState == TelephonyManager.CALL_STATE_IDLE &&
                                dataState != TelephonyManager.DATA_CONNECTED) {
                            wifiIdleCount++;
                        }

                        if (NetworkUtils.isWifiConnected(context) &&
                                callState != TelephonyManager.CALL_STATE_IDLE &&
                                dataState == TelephonyManager.DATA_CONNECTED) {
                            wifiDataCount++;
                        }
                    } catch (Exception e){}
                }
            }
        });
    }

    /**
     * True only when the twenty counters sum above zero and a location has been stored. Example:
     * after reset, samples that all have an idle call state with connected data and no Wi-Fi raise
     * no counter, so the sum stays 0 and the result is false.
     */
    @Override
    public synchronized boolean hasData() {
        return (gsmIdleCount + gsmVoiceCount + gsmDataCount +
                g3IdleCount + g3VoiceCount + g3DataCount +
                hspaIdleCount + hspaVoiceCount + hspaDataCount +
                hspaPlusIdleCount + hspaPlusVoiceCount + hspaPlusDataCount +
                lteIdleCount + lteVoiceCount + lteDataCount + fiveGIdleCount + fiveGVoiceCount + fiveGDataCount +
                wifiDataCount + wifiIdleCount > 0) && location != null;
    }

    /**
     * Quitting the looper drops tasks still queued, so samples posted but not yet run are never
     * counted. Counters are not reset, and release() has no body here.
     */
    @Override
    public void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
        release();
    }

    @Override
    public synchronized void appendTo(JSONObject json, boolean sendLocation) {
        if (hasData() == false) {
            return;
        }
        sendTime = System.currentTimeMillis();
        // An exception stops the writing part way; keys already put stay in json and the timers
        // below are still set to -1.
        try {
            if (sendLocation) {
                json.put("Location", LocationHelper.toJson(location));
            }
            if (gsmIdleCount != 0) {
                json.put("access_netw_gsm_idle", gsmIdleCount);
            }
            if (gsmVoiceCount != 0) {
                json.put("access_netw_gsm_voice", gsmVoiceCount);
            }
            if (gsmDataCount != 0) {
                json.put("access_netw_gsm_data", gsmDataCount);
            }
            if (g3IdleCount != 0) {
                json.put("access_netw_3g_idle", g3IdleCount);
            }
            if (g3VoiceCount != 0) {
                json.put("access_netw_3g_voice", g3VoiceCount);
            }
            if (g3DataCount != 0) {
                json.put("access_netw_3g_data", g3DataCount);
            }
            if (hspaIdleCount != 0) {
                json.put("access_netw_hspa_idle", hspaIdleCount);
            }
            if (hspaVoiceCount != 0) {
                json.put("access_netw_hspa_voice", hspaVoiceCount);
            }
            if (hspaDataCount != 0) {
                json.put("access_netw_hspa_data", hspaDataCount);
            }
            if (hspaPlusIdleCount != 0) {
                json.put("access_netw_hspap_idle", hspaPlusIdleCount);
            }
            if (hspaPlusVoiceCount != 0) {
                json.put("access_netw_hspap_voice", hspaPlusVoiceCount);
            }
            if (hspaPlusDataCount != 0) {
                json.put("access_netw_hspap_data", hspaPlusDataCount);
            }
            if (lteIdleCount != 0) {
                json.put("access_netw_lte_idle", lteIdleCount);
            }
            if (lteVoiceCount != 0) {
                json.put("access_netw_lte_voice", lteVoiceCount);
            }
            if (lteDataCount != 0) {
                json.put("access_netw_lte_data", lteDataCount);
            }
            if (wifiIdleCount != 0) {
                json.put("access_netw_wifi_idle", wifiIdleCount);
            }
            if (wifiDataCount != 0) {
                json.put("access_netw_wifi_data", wifiDataCount);
            }

            if (fiveGIdleCount != 0) {
                json.put("access_netw_5g_idle", fiveGIdleCount);
            }
            if (fiveGVoiceCount != 0) {
                json.put("access_netw_5g_voice", fiveGVoiceCount);
            }
            if (fiveGDataCount != 0) {
                json.put("access_netw_5g_data", fiveGDataCount);
            }
        } catch (Exception e) {
        }

        // prepare for the next run
        startTime = -1;
        // Runs whether or not the writes succeeded, so the next counted sample sets startTime
        // afresh.
        sendTime = -1;
    }

    @Override
    public void release() {

    }

    /**
     * Same keys and order as appendTo but with no location entry. With every counter at zero the
     * result is the text of an empty JSONObject; it is null only if a put throws.
     */
    private String toJsonNonZero() {
        JSONObject json = new JSONObject();
        try {
            if (gsmIdleCount != 0) {
                json.put("access_netw_gsm_idle", gsmIdleCount);
            }
            if (gsmVoiceCount != 0) {
                json.put("access_netw_gsm_voice", gsmVoiceCount);
            }
            if (gsmDataCount != 0) {
                json.put("access_netw_gsm_data", gsmDataCount);
            }
            if (g3IdleCount != 0) {
                json.put("access_netw_3g_idle", g3IdleCount);
            }
            if (g3VoiceCount != 0) {
                json.put("access_netw_3g_voice", g3VoiceCount);
            }
            if (g3DataCount != 0) {
                json.put("access_netw_3g_data", g3DataCount);
            }
            if (hspaIdleCount != 0) {
                json.put("access_netw_hspa_idle", hspaIdleCount);
            }
            if (hspaVoiceCount != 0) {
                json.put("access_netw_hspa_voice", hspaVoiceCount);
            }
            if (hspaDataCount != 0) {
                json.put("access_netw_hspa_data", hspaDataCount);
            }
            if (hspaPlusIdleCount != 0) {
                json.put("access_netw_hspap_idle", hspaPlusIdleCount);
            }
            if (hspaPlusVoiceCount != 0) {
                json.put("access_netw_hspap_voice", hspaPlusVoiceCount);
            }
            if (hspaPlusDataCount != 0) {
                json.put("access_netw_hspap_data", hspaPlusDataCount);
            }
            if (lteIdleCount != 0) {
                json.put("access_netw_lte_idle", lteIdleCount);
            }
            if (lteVoiceCount != 0) {
                json.put("access_netw_lte_voice", lteVoiceCount);
            }
            if (lteDataCount != 0) {
                json.put("access_netw_lte_data", lteDataCount);
            }
            if (wifiIdleCount != 0) {
                json.put("access_netw_wifi_idle", wifiIdleCount);
            }
            if (wifiDataCount != 0) {
                json.put("access_netw_wifi_data", wifiDataCount);
            }

            if (fiveGIdleCount != 0) {
                json.put("access_netw_5g_idle", fiveGIdleCount);
            }
            if (fiveGVoiceCount != 0) {
                json.put("access_netw_5g_voice", fiveGVoiceCount);
            }
            if (fiveGDataCount != 0) {
                json.put("access_netw_5g_data", fiveGDataCount);
            }
        } catch (Exception e) {
            json = null;
        }
        return json != null ? json.toString() : null;
    }

    /**
     * Values are decimal strings, so lteDataCount of 7 is stored as "7". Zero counts get no key,
     * and the map is returned even when empty or when a put throws part way, never null.
     */
    private HashMap<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (gsmIdleCount != 0) {
                map.put("access_netw_gsm_idle", String.valueOf(gsmIdleCount));
            }
            if (gsmVoiceCount != 0) {
                map.put("access_netw_gsm_voice", String.valueOf(gsmVoiceCount));
            }
            if (gsmDataCount != 0) {
                map.put("access_netw_gsm_data", String.valueOf(gsmDataCount));
            }
            if (g3IdleCount != 0) {
                map.put("access_netw_3g_idle", String.valueOf(g3IdleCount));
            }
            if (g3VoiceCount != 0) {
                map.put("access_netw_3g_voice", String.valueOf(g3VoiceCount));
            }
            if (g3DataCount != 0) {
                map.put("access_netw_3g_data", String.valueOf(g3DataCount));
            }
            if (hspaIdleCount != 0) {
                map.put("access_netw_hspa_idle", String.valueOf(hspaIdleCount));
            }
            if (hspaVoiceCount != 0) {
                map.put("access_netw_hspa_voice", String.valueOf(hspaVoiceCount));
            }
            if (hspaDataCount != 0) {
                map.put("access_netw_hspa_data", String.valueOf(hspaDataCount));
            }
            if (hspaPlusIdleCount != 0) {
                map.put("access_netw_hspap_idle", String.valueOf(hspaPlusIdleCount));
            }
            if (hspaPlusVoiceCount != 0) {
                map.put("access_netw_hspap_voice", String.valueOf(hspaPlusVoiceCount));
            }
            if (hspaPlusDataCount != 0) {
                map.put("access_netw_hspap_data", String.valueOf(hspaPlusDataCount));
            }
            if (lteIdleCount != 0) {
                map.put("access_netw_lte_idle", String.valueOf(lteIdleCount));
            }
            if (lteVoiceCount != 0) {
                map.put("access_netw_lte_voice", String.valueOf(lteVoiceCount));
            }
            if (lteDataCount != 0) {
                map.put("access_netw_lte_data", String.valueOf(lteDataCount));
            }
            if (wifiIdleCount != 0) {
                map.put("access_netw_wifi_idle", String.valueOf(wifiIdleCount));
            }
            if (wifiDataCount != 0) {
                map.put("access_netw_wifi_data", String.valueOf(wifiDataCount));
            }

            if (fiveGIdleCount != 0) {
                map.put("access_netw_5g_idle", String.valueOf(fiveGIdleCount));
            }
            if (fiveGVoiceCount != 0) {
                map.put("access_netw_5g_voice", String.valueOf(fiveGVoiceCount));
            }
            if (fiveGDataCount != 0) {
                map.put("access_netw_5g_data", String.valueOf(fiveGDataCount));
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Writes every key even when its count is 0, so a fresh worker yields all twenty keys with
     * value 0; null only if a put throws.
     */
    private String toJsonAll() {
        JSONObject json = new JSONObject();
        try {
            json.put("access_netw_gsm_idle", gsmIdleCount);
            json.put("access_netw_gsm_voice", gsmVoiceCount);
            json.put("access_netw_gsm_data", gsmDataCount);
            json.put("access_netw_3g_idle", g3IdleCount);
            json.put("access_netw_3g_voice", g3VoiceCount);
            json.put("access_netw_3g_data", g3DataCount);
            json.put("access_netw_hspa_idle", hspaIdleCount);
            json.put("access_netw_hspa_voice", hspaVoiceCount);
            json.put("access_netw_hspa_data", hspaDataCount);
            json.put("access_netw_hspap_idle", hspaPlusIdleCount);
            json.put("access_netw_hspap_voice", hspaPlusVoiceCount);
            json.put("access_netw_hspap_data", hspaPlusDataCount);
            json.put("access_netw_lte_idle", lteIdleCount);
            json.put("access_netw_lte_voice", lteVoiceCount);
            json.put("access_netw_lte_data", lteDataCount);
            json.put("access_netw_wifi_idle", wifiIdleCount);
            json.put("access_netw_wifi_data", wifiDataCount);

            json.put("access_netw_5g_idle", fiveGIdleCount);
            json.put("access_netw_5g_voice", fiveGVoiceCount);
            json.put("access_netw_5g_data", fiveGDataCount);
        } catch (Exception e) {
            // Discards the partly filled object so a failed build returns null instead of
            // incomplete text.
            json = null;
        }
        return json != null ? json.toString() : null;
    }

}
