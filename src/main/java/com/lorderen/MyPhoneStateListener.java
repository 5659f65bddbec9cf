package com.lorderen;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.facebook.react.bridge.Callback;
import com.lorderen.Utils.Utils;

public class MyPhoneStateListener extends PhoneStateListener {
    private static final String TAG = "MyPhoneStateListener";
    /* Signal strength from the provider, updated each time there is a change */
    private int mSignalStrength = 0;
    /* Gets the first value, then is dropped */
    private Callback mCallback;

    public MyPhoneStateListener(Callback callback) {
        mCallback = callback;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // This reads the GSM value in ASU.
        mSignalStrength = signalStrength.getGsmSignalStrength();
        // The conversion is dBm = 2 * ASU - 113. For example, ASU 10 gives -93, and the range 0 to
        // 31 gives -113 to -51.
        mSignalStrength = (2 * mSignalStrength) - 113; // -> dBm
        Utils.i(TAG, "inside signal strength " + mSignalStrength);
        if (mCallback != null) {
            mCallback.invoke(mSignalStrength);
            mCallback = null;
        }
    }
}
