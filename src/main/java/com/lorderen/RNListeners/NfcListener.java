/*
 * Bridges NFC state to JS through the held React context. isNfcSupported checks the current
 * activity's package manager for the NFC feature and both returns and emits the answer.
 * detectNfcDeviceWithinRange emits a prompt event with no payload, and onReceive turns adapter
 * state broadcasts into an on/off event. Each kind of event goes out under its own name through
 * the device event emitter.
 */
package com.lorderen.RNListeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.Utils.Utils;

public class NfcListener extends BroadcastReceiver {

    private static final String TAG = "NfcListener";
    private static final String EVENT_NFC_STATE = "com.lorderen.RNListeners:nfcState";
    private static final String EVENT_DEVICE_DETECTED = "com.lorderen.RNListeners:nfcDeviceDetected";
    private static final String EVENT_NFC_SUPPORT = "com.lorderen.RNListeners:nfcSupported";

    private ReactContext mContext;

    public NfcListener(ReactContext context) {
        this.mContext = context;
    }

    public void detectNfcDeviceWithinRange() {

        // Alert JS to detect the nearby nfc device
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_DEVICE_DETECTED, null);
    }

    /**
     * Returns false without emitting anything when the context or the current activity is missing,
     * so JS then gets no nfcSupported event.
     */
    public boolean isNfcSupported() {

        if (mContext != null && mContext.getCurrentActivity() != null) {

            boolean result = false;

            // If the feature check or the emit throws, the exception is printed and whatever
            // result was reached is still returned.
            try {
                result = mContext.getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);

                if (result) {
                    Utils.d(TAG, "NFC is supported");
                } else {
                    Utils.d(TAG, "NFC is not supported");
                }

                // Send the event to JS
                WritableNativeMap params = new WritableNativeMap();
                params.putBoolean("supported", result);
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NFC_SUPPORT, params);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        } else {
            Utils.d(TAG, "Context has not been initialized yet.");
            return false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Utils.d(TAG, "Received the intent. " + intent.getAction());

        if (intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {

            // A missing extra defaults to STATE_OFF, so such a broadcast reports {state: false}.
            int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
            WritableNativeMap params = new WritableNativeMap();

            // Only the settled states reach JS: STATE_ON emits {state: true}, STATE_OFF emits
            // {state: false}, and the turning states send nothing.
            switch (state) {
                case NfcAdapter.STATE_TURNING_ON:

                    break;
                case NfcAdapter.STATE_ON:
                    params.putBoolean("state", true);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NFC_STATE, params);
                    break;
                case NfcAdapter.STATE_TURNING_OFF:
                    break;
                case NfcAdapter.STATE_OFF:
                    params.putBoolean("state", false);
                    mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(EVENT_NFC_STATE, params);
                    break;
            }
        }
    }
}
