// Stand-in for com.BV.LinearGradient.LinearGradientPackage, the React Native package of react-native-linear-gradient: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {
}
