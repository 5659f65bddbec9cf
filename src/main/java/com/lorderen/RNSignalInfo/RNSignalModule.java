package com.lorderen.RNSignalInfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.lorderen.MyPhoneStateListener;
import com.lorderen.Utils.Utils;

import java.util.List;

/**
 * React Native bridge module exposing cellular signal and network-type queries to JavaScript under
 * the name returned by getName.
 */
public class RNSignalModule extends ReactContextBaseJavaModule {

    private static final String TAG = RNSignalModule.class.getCanonicalName();
    private TelephonyManager mTelephonyManager;

    public RNSignalModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mTelephonyManager = (TelephonyManager)reactContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getName() {
        return "RNSignalModule";
    }

    @ReactMethod
    public void getRSSISignalValue(Callback successCallback) {
        MyPhoneStateListener listener = new MyPhoneStateListener(successCallback);

        // The application's service, as set in the constructor, so no activity needs to be attached.
        mTelephonyManager = (TelephonyManager)getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener hands its first value to successCallback.
        mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @ReactMethod
    public void getRSRPSignalValue(Callback successCallback) {
        mRsrpCallback = successCallback;
        // getAllCellInfo needs location permission, so the reading runs only after
        // ACCESS_COARSE_LOCATION is granted; otherwise a prompt is shown and nothing is read now.
        // With no activity attached no prompt can be shown, so the reading runs at once.
        if (getCurrentActivity() != null && ActivityCompat.checkSelfPermission(getReactApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(getCurrentActivity(),
                    new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION },
                    REQUEST_LOCATION_PERMISSION);
        } else {
            // Permission has already been granted
            getRSRP();
        }
    }

    private static final int REQUEST_LOCATION_PERMISSION = 0;
    /** The callback of the pending getRSRPSignalValue call; answered once by getRSRP. */
    private Callback mRsrpCallback;
    /**
     * Calls getRSRP whatever the request code or grant results, so a denied prompt still reaches
     * getAllCellInfo, whose exception is caught and logged there.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        getRSRP();
    }

    /**
     * Logs the dBm of every LTE cell in the list, serving and neighbouring alike, and hands them to
     * the pending callback as an array; an empty list gives an empty array.
     */
    void getRSRP() {
        final TelephonyManager telephonyManager = (TelephonyManager)getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager == null) {
            Utils.d(TAG, "Skip to get RSRP as unable to get the TelephonyManager");
            return;
        }

        final WritableArray dbms = Arguments.createArray();
        try {
            final List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            // getAllCellInfo can return null, for example when no cell information is available;
            // that case is logged and skipped.
            if(cellInfoList == null) {
                Utils.d(TAG, "Skip to get RSRP as unable to get all cell info");
                return;
            }

            for (final CellInfo info : cellInfoList) {
                if (info instanceof CellInfoLte) {
                    Utils.i("getRSRP : ", "CellInfoLte *********" + ((CellInfoLte) info).getCellSignalStrength().getDbm());
                    dbms.pushInt(((CellInfoLte) info).getCellSignalStrength().getDbm());

                }
            }
        } catch (final Exception e) {
            Utils.e(TAG, "getRSRP", e);
        } finally {
            if (mRsrpCallback != null) {
                mRsrpCallback.invoke(dbms);
                mRsrpCallback = null;
            }
        }
    }

    @ReactMethod
    public void getFrequencyValue(Callback successCallback) {
        final TelephonyManager telephonyManager = (TelephonyManager)getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Reads from the field, not the local telephonyManager fetched just above, so the value
        // comes from whichever service getRSSISignalValue or the constructor last stored.
        int networkType = mTelephonyManager.getNetworkType();

        String frequency = "Unknown";

        // Network types without a case here keep the initial "Unknown" label.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                frequency = "2G";
                break;

            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                frequency = "3G";
                break;

            case TelephonyManager.NETWORK_TYPE_LTE:
                frequency = "4G";
                break;

            case TelephonyManager.NETWORK_TYPE_NR:
                frequency = "5G";
                break;

            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                frequency = "Unknown";
                break;
        }

        // Always invoked exactly once, with one of "2G", "3G", "4G", "5G" or "Unknown".
        successCallback.invoke(frequency);
    }
}
