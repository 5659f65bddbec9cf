/*
 * Forwards cellular roaming changes to JS. When a network's capabilities change on Android 9 or
 * later and the network uses a cellular transport, it emits ROAMING_EVENT with a plain boolean
 * through the React context given at construction. Availability and loss are only passed to the
 * base class.
 */
package com.lorderen.RNListeners;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    private static final String ROAMING_EVENT = "com.lorderen.RNListeners:roamingChanged";
    private static final String NETWORK_EVENT = "com.lorderen.RNListeners:networkChanged";
    private static String TAG = "NetworkChange";

    private ReactApplicationContext mContext = null;

    public NetworkChangeCallback(ReactApplicationContext context) {
        this.mContext = context;
    }

    public void onAvailable(Network network) {
        super.onAvailable(network);
    }

    public void onLost(Network network) {
        super.onLost(network);
    }

    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {

        // this function is only supported by Android Pie and above version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // Roaming is the absence of NET_CAPABILITY_NOT_ROAMING, so a cellular network that
                // lacks that capability emits true.
                boolean isRoaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(ROAMING_EVENT, isRoaming);
            }
        }
    }
}
