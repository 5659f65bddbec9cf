// Stand-in for com.swmansion.gesturehandler.react.RNGestureHandlerPackage, the React Native package of react-native-gesture-handler: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.swmansion.gesturehandler.react;

import com.facebook.react.ReactPackage;

public class RNGestureHandlerPackage implements ReactPackage {
}
