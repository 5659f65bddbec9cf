/*
 * Hands React the logging module MainApplication owns and no view managers.
 */
package com.lorderen.RNReactLogging;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lorderen.MainApplication;

import java.util.Collections;
import java.util.List;

/**
 * Registers the application's logging module, the one Utils logs through, with React.
 */
public class RNReactLoggingPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Returns the instance MainApplication holds instead of creating one, so MainApplication
        // must be initialized before React builds its modules, and every call yields that same
        // object.
        return Collections.<NativeModule>singletonList(MainApplication.getInstance().getRnReactLoggingModule());
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
