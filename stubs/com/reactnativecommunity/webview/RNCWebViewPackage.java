// Stand-in for com.reactnativecommunity.webview.RNCWebViewPackage, the React Native package of react-native-webview: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {
}
