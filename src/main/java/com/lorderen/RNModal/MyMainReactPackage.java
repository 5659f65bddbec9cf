package com.lorderen.RNModal;

import com.lorderen.NoModulesPackage;

/**
 * Named in MainApplication's getPackages(); the app holds no native module or view for it.
 */
public class MyMainReactPackage extends NoModulesPackage {
}
