package com.lorderen.RNDataUsage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers DataUsageModule with React; MainApplication reports connection changes to it through
 * the public field.
 */
public class DataUsagePackage implements ReactPackage {

    /**
     * Null until createNativeModules runs.
     */
    public DataUsageModule dataUsageModule;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        dataUsageModule = new DataUsageModule(reactContext);
        return Collections.<NativeModule>singletonList(dataUsageModule);
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
