package com.lorderen.RNReactLogging;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorderen.MainActivity;

/**
 * Hands the app's native log lines (Utils.d/i/w/e) on to JS as events, once the React context of
 * MainActivity is up; until then they go to logcat only.
 */
public class RNReactLoggingModule extends ReactContextBaseJavaModule {

    private static final String LOG_EVENT = "com.lorderen.RNReactLogging:log";

    public RNReactLoggingModule(Context context) {
        super(new ReactApplicationContext(context));
    }

    @Override
    public String getName() {
        return "RNReactLoggingModule";
    }

    /**
     * @param priority one of android.util.Log's priorities (Log.DEBUG ... Log.ERROR)
     */
    public void log(int priority, String tag, String message) {
        MainActivity activity = MainActivity.instance;
        ReactContext reactContext = activity == null ? null : activity.getReactContext();
        if (reactContext == null || !reactContext.hasActiveCatalystInstance()) {
            return;
        }
        WritableNativeMap params = new WritableNativeMap();
        params.putInt("priority", priority);
        params.putString("tag", tag);
        params.putString("message", message);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(LOG_EVENT, params);
    }
}
