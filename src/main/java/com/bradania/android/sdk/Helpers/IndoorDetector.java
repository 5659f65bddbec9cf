/*
 * Estimates how likely the device is indoors as a score out of 100, using a recognised activity
 * together with charging state, Wi-Fi and location readings. The single shared instance registers
 * for activity transition broadcasts, which are sent to ActivityTransitionReceiver through one
 * cached PendingIntent. updateIndoorProbability takes a SignalSample and a Location and gathers
 * the readings on a background thread into an IndoorOutdoorSample. calculateProbability scores
 * that sample, and the score is logged as an analytics event. getIndoorProbability returns the
 * score only while it is under a minute old, and re-registers transitions when they are
 * unregistered and an earlier registerTransitions call stored a context.
 */
package com.bradania.android.sdk.Helpers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.ActivityTransitionReceiver;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.data.IndoorOutdoorSample;
import com.bradania.android.sdk.data.SignalSample;
import com.bradania.android.sdk.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton whose fields are shared between callers and the worker thread started by
 * updateIndoorProbability.
 */
public class IndoorDetector {

    /**
     * Created lazily by getInstance and never reassigned afterwards.
     */
    private static IndoorDetector instance;
    /**
     * Cached by getPendingIntent, so registering and removing transition updates both use the same
     * intent object.
     */
    private PendingIntent pendingIntent = null;
    /**
     * Set at the start of each sampling worker and cleared on each of its exits;
     * updateIndoorProbability returns early while it is true.
     */
    private boolean sampling = false;
    private AppDatabase db = null;
    /**
     * Application context stored by registerTransitions; it stays null until that first call, and
     * getIndoorProbability needs it to re-register.
     */
    private Context context;
    private Gson gson;
    /**
     * Location passed with the last accepted sample; a later call without a sample measures its
     * distance from this one.
     */
    private Location lastLocation = null;
    /**
     * True once a registration request has been issued without throwing; it does not wait for the
     * task's outcome.
     */
    private boolean transitionsRegistered = false;
    /**
     * Latest score from calculateProbability; it can be null (no activity type or a scoring error)
     * or -2 (no rule matched).
     */
    private Integer indoorProbability = null;
    /**
     * Wall-clock time of the last score; with -1 the freshness test in getIndoorProbability fails,
     * so nothing is returned before the first score.
     */
    private long lastUpdateTime = -1;

    private IndoorDetector () {
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static IndoorDetector getInstance() {
        if (instance == null) {
            synchronized (IndoorDetector.class) {
                if (instance == null) {
                    instance = new IndoorDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the application context, logs an event for the permission state, then asks the
     * activity recognition client to broadcast entry into vehicle, walking, cycling, running and
     * still. Any exception is swallowed and leaves transitionsRegistered unchanged.
     */
    public void registerTransitions(Context context) {
        try {
            this.context = context.getApplicationContext();
            gson = new Gson();
            // Activity recognition is a runtime permission only from Android 10 (Q), so older
            // devices log the 0 event; registration continues whatever the permission result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED) {
                    NetworkUtils.logFirebaseEvent(context, "ActivityRecPerm_1");
                } else {
                    NetworkUtils.logFirebaseEvent(context, "ActivityRecPerm_-1");
                    NetworkUtils.logFirebaseEvent(context, "IndoorProbability_-1");
                }
            } else {
                NetworkUtils.logFirebaseEvent(context, "ActivityRecPerm_0");
            }
            // Only ENTER transitions are requested, so broadcasts report arrival in an activity,
            // not leaving it.
            List<ActivityTransition> transitions = new ArrayList<>();
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.IN_VEHICLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.WALKING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.ON_BICYCLE)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.RUNNING)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            transitions.add(
                    new ActivityTransition.Builder()
                            .setActivityType(DetectedActivity.STILL)
                            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                            .build());
            ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

            // The request completes asynchronously; transitionsRegistered is set right after it is
            // issued, before the task finishes.
            Task<Void> task = ActivityRecognition.getClient(context)
                    .requestActivityTransitionUpdates(request, getPendingIntent(context));

            task.addOnSuccessListener(
                    new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {

                        }
                    });

            task.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
            transitionsRegistered = true;
        } catch (Exception e) {
        }
    }

    /**
     * Removes updates for the cached intent and clears transitionsRegistered, so the next
     * getIndoorProbability call re-registers if a context is stored.
     */
    public void unregisterTransitions(Context context) {
        try {
            Task<Void> task = ActivityRecognition.getClient(context)
                    .removeActivityTransitionUpdates(pendingIntent);

            task.addOnSuccessListener(
                    new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void result) {

                        }
                    });

            task.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
            transitionsRegistered = false;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the broadcast intent once and then returns the cached one. FLAG_UPDATE_CURRENT
     * refreshes extras on an existing matching intent, and FLAG_MUTABLE lets the recognition
     * service attach its transition results.
     */
    private PendingIntent getPendingIntent(Context context) {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, ActivityTransitionReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntent;
    }

    /**
     * Takes a new reading and returns at once. With no sample it only checks for a move; otherwise
     * it starts one worker that gathers readings, scores them and updates the cached probability.
     * Callers read the result later through getIndoorProbability.
     */
    public void updateIndoorProbability(final SignalSample sample, final Location location, final Context context) {
        if (sample == null) {
            // A move of more than 100 metres since the last accepted sample, reported without a
            // new sample, is logged as the -3 event.
            if (lastLocation != null && location != null && lastLocation.distanceTo(location) > 100) {
                NetworkUtils.logFirebaseEvent(context, "IndoorProbability_-3");
            }
            return;
        }
        // Samples that arrive while a worker is running are dropped, not queued.
        if (sampling) {
            return;
        }
        // Recorded before the worker starts, so it changes even if the worker later fails.
        lastLocation = location;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sampling = true;
                // Each reading stays null when it is unavailable and goes into the sample as null;
                // calculateProbability checks for null before using a field.
                Float gpsSpeedAccuracy = null;
                Float gpsSpeed = null;
                Integer wifiSignal = null;
                Integer wifiFrequency = null;
                Integer cellRegRssi = null;
                Integer cellRegRsrp = null;
                Integer cellMaxRssi = null;
                Integer cellMaxRsrp = null;
                String gpsProvider = null;
                Float gpsAccuracy = null;
                Boolean wifi5Ghz = null;
                Boolean charging = null;
                boolean wifiConnected = false;
                try {
                    Location loc = location;
                    charging = NetworkUtils.isCharging(context);
                    wifiConnected = NetworkUtils.isWifiConnected(context);
                    // A location whose provider name contains "_DB" is used only while Wi-Fi is
                    // connected.
                    if (loc != null && !wifiConnected && loc.getProvider().contains("_DB")) {
                        loc = null;
                    }
                    // Other providers must be fresh: a fix taken more than 60 seconds ago is
                    // dropped. For example, a fix 90 s old leaves speed, provider and accuracy
                    // null.
                    if (loc != null && !loc.getProvider().contains("_DB") && System.currentTimeMillis() - loc.getTime() > 60 * 1000) {
                        loc = null;
                    }
                    if (loc != null) {
                        // Speed accuracy exists only from Android 8.0 (O).
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            gpsSpeedAccuracy = loc.getSpeedAccuracyMetersPerSecond();
                        }
                        gpsSpeed = loc.getSpeed();
                        gpsProvider = loc.getProvider();
                        gpsAccuracy = loc.getAccuracy();
                    }
                    WifiInfo wifiInfo = NetworkUtils.getWifiInfo(context);
                    if (wifiInfo != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            wifiFrequency = wifiInfo.getFrequency();
                        }
                        wifiSignal = wifiInfo.getRssi();
                        // An RSSI of -127 is stored as no reading.
                        if (wifiSignal == -127) {
                            wifiSignal = null;
                        }
                    }
                    // Frequencies above 5000 MHz count as 5 GHz: 5180 gives true, 2437 gives
                    // false, and exactly 5000 gives false. With no frequency, wifi5Ghz stays null.
                    if (wifiFrequency != null && wifiFrequency >= 0) {
                        if (wifiFrequency > 5 * 1000) {
                            wifi5Ghz = true;
                        } else {
                            wifi5Ghz = false;
                        }
                    }
                } catch (Exception e) {
                    // A failure while reading location or Wi-Fi ends the worker without a score,
                    // and clears the flag so later samples are accepted.
                    sampling = false;
                    return;
                }
                // Cell readings are best effort: a failure here leaves the cell fields null, and
                // scoring still goes ahead.
                try {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                        // signal values are kept from earlier cells until overwritten
                        Integer dbm = null;
                        Integer lteDbm = null;
                        try {
                            // dbm takes GSM and CDMA readings, and lteDbm takes LTE, WCDMA, NR and
                            // TD-SCDMA readings. The registered pair is copied at a registered
                            // cell, and the max fields track the highest value of each group.
                            for (CellInfo info : cellInfos) {
                                if (info instanceof CellInfoGsm) {
                                    dbm = ((CellInfoGsm) info).getCellSignalStrength().getDbm();
                                } else if (info instanceof CellInfoCdma) {
                                    dbm = ((CellInfoCdma) info).getCellSignalStrength().getDbm();
                                } else if (info instanceof CellInfoLte) {
                                    lteDbm = ((CellInfoLte) info).getCellSignalStrength().getDbm();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && info instanceof CellInfoWcdma) {
                                    lteDbm = ((CellInfoWcdma) info).getCellSignalStrength().getDbm();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoNr) {
                                    lteDbm = ((CellInfoNr) info).getCellSignalStrength().getDbm();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && info instanceof CellInfoTdscdma) {
                                    lteDbm = ((CellInfoTdscdma) info).getCellSignalStrength().getDbm();
                                }
                                if (info.isRegistered()) {
                                    // Both values must still be null, so a registered cell that
                                    // yields nulls leaves the slot open for a later registered
                                    // cell.
                                    if (cellRegRssi == null && cellRegRsrp == null) {
                                        cellRegRssi = dbm;
                                        cellRegRsrp = lteDbm;
                                    }
                                }
                                // The first non-null value seeds each maximum, and a later value
                                // replaces it only when higher. For example, readings of -95, -80
                                // and -101 dBm end as -80.
                                if (cellMaxRssi == null) {
                                    cellMaxRssi = dbm;
                                }
                                if (cellMaxRsrp == null) {
                                    cellMaxRsrp = lteDbm;
                                }
                                if (cellMaxRssi != null && dbm != null) {
                                    if (dbm > cellMaxRssi) {
                                        cellMaxRssi = dbm;
                                    }
                                }
                                if (cellMaxRsrp != null && lteDbm != null) {
                                    if (lteDbm > cellMaxRsrp) {
                                        cellMaxRsrp = lteDbm;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    // The activity fields come from the SignalSample: level becomes the activity
                    // type, count the transition type, and timestamp the elapsed-real-time value.
                    IndoorOutdoorSample iot = new IndoorOutdoorSample();
                    iot.setSpeedAccuracy(gpsSpeedAccuracy);
                    iot.setSpeed(gpsSpeed);
                    iot.setWifiSignal(wifiSignal);
                    iot.setCellRegRSSI(cellRegRssi);
                    iot.setCellRegRSRP(cellRegRsrp);
                    iot.setCellMaxRSSI(cellMaxRssi);
                    iot.setCellMaxRSRP(cellMaxRsrp);
                    iot.setGpsProvider(gpsProvider);
                    iot.setGpsAccuracy(gpsAccuracy);
                    iot.setWifiFrequency(wifiFrequency);
                    iot.setCharging(charging);
                    iot.setWifi5Ghz(wifi5Ghz);
                    iot.setWifiConnected(wifiConnected);
                    iot.setTimestamp(System.currentTimeMillis());
                    iot.setArActivityType(sample.level);
                    iot.setArTransitionType(sample.count);
                    iot.setArElapsedRealTimeNanos(sample.timestamp);

                    indoorProbability = calculateProbability(iot, context);
                    // Set even when the score is null, so getIndoorProbability returns that null
                    // as a fresh value for a minute.
                    lastUpdateTime = System.currentTimeMillis();
                    logProbability(indoorProbability, context);
                    saveSnapshot(iot, context);
                } catch (Exception e) {
                }
                // Also reached after a scoring error, because the try above swallows it.
                sampling = false;
            }
        }).start();

    }

    /**
     * Returns the cached score if it was computed less than 60 seconds ago, otherwise null. For
     * example, a score set 45 s ago is returned, while one set 75 s ago gives null.
     */
    public Integer getIndoorProbability() {
        if (!transitionsRegistered) {
            if (context != null) {
                registerTransitions(context);
            }
        }
        if (System.currentTimeMillis() - lastUpdateTime < 60 * 1000) {
            return indoorProbability;
        } else {
            return null;
        }
    }

    /**
     * Rules are tried in order and the first match wins. Charging or a 5 GHz link gives 100.
     * Walking or still with Wi-Fi connected and accuracy above 10 m gives 80. Still with accuracy
     * above 20 m gives 70. Walking or still without Wi-Fi and accuracy under 20 m gives 30.
     * Vehicle, bicycle or running gives 0, and anything else gives -2. For example, still with no
     * Wi-Fi and 8 m accuracy gives 30. A null activity type yields null.
     */
    private Integer calculateProbability(IndoorOutdoorSample iot, Context context) {
        if (iot == null) {
            return null;
        }
        Integer result = null;
        try {
            Integer arActivityType = iot.getArActivityType();

            if (arActivityType == null) {
                return null;
            }
            if (iot.isCharging() != null && iot.isCharging()) {
                result = 100;
            } else if (iot.isWifi5Ghz() != null && iot.isWifi5Ghz()) {
                result = 100;
            } else if ((arActivityType == DetectedActivity.WALKING ||
                        arActivityType == DetectedActivity.STILL)
                    && iot.isWifiConnected() != null && iot.isWifiConnected()
                    && iot.getGpsAccuracy() != null && iot.getGpsAccuracy() > 10) {
                result = 80;
            } else if (arActivityType == DetectedActivity.STILL && iot.getGpsAccuracy() != null && iot.getGpsAccuracy() > 20) {
                result = 70;
            } else if ((arActivityType == DetectedActivity.WALKING ||
                        arActivityType == DetectedActivity.STILL)
                    && iot.isWifiConnected() != null && !iot.isWifiConnected()
                    && iot.getGpsAccuracy() != null && iot.getGpsAccuracy() < 20) {
                result = 30;
            } else if ((arActivityType == DetectedActivity.WALKING ||
                        arActivityType == DetectedActivity.STILL)
                    && iot.isWifiConnected() != null && !iot.isWifiConnected()
                    && iot.getGpsAccuracy() != null && iot.getGpsAccuracy() < 10) {
                result = 20;
            } else if (arActivityType == DetectedActivity.IN_VEHICLE ||
                    arActivityType == DetectedActivity.ON_BICYCLE ||
                    arActivityType == DetectedActivity.RUNNING) {
                result = 0;
            } else {
                result = -2;
            }
            if (result < 50) {
            }
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * The event name has the value appended, so a null score produces IndoorProbability_null;
     * logging failures are ignored.
     */
    private void logProbability(Integer result, Context context) {
        try {
            NetworkUtils.logFirebaseEvent(context, "IndoorProbability_" + result);
        } catch (Exception e) {
        }
    }

    private void saveSnapshot(IndoorOutdoorSample iot, Context context) {
    }

}
