/*
 * Supplies React Native with one RNPermissionModule per createNativeModules call and no view
 * managers.
 */
package com.lorderen.RNPermission;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNPermissionModule with React; it provides no views.
 */
public class RNPermissionPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new RNPermissionModule bound to the React context passed in, so no
        // module instance is shared between contexts.
        return Collections.<NativeModule>singletonList(new RNPermissionModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
