/*
 * Supplies React Native with one RNSignalModule per createNativeModules call and no view managers.
 */
package com.lorderen.RNSignalInfo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNSignalModule with React; it provides no views.
 */
public class RNSignalPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new RNSignalModule bound to the React context passed in, so no
        // instance is shared between contexts.
        return Collections.<NativeModule>singletonList(new RNSignalModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
