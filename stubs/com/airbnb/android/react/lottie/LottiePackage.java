// Stand-in for com.airbnb.android.react.lottie.LottiePackage, the React Native package of lottie-react-native: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.airbnb.android.react.lottie;

import com.facebook.react.ReactPackage;

public class LottiePackage implements ReactPackage {
}
