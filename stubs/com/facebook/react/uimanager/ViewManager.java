// Stand-in for React Native's Java bridge (com.facebook.react): the served react-android loads the
// Android-only native library reactnativejni for its maps and arrays and fails on the JVM.
// No package of this project supplies views; the type is only named in ReactPackage's signature.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
