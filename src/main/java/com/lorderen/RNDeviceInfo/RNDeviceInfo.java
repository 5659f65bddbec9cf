package com.lorderen.RNDeviceInfo;

import com.lorderen.NoModulesPackage;

/**
 * Named in MainApplication's getPackages(); the app holds no native module or view for it.
 */
public class RNDeviceInfo extends NoModulesPackage {
}
