// Stand-in for com.ocetnik.timer.BackgroundTimerPackage, the React Native package of react-native-background-timer: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.ocetnik.timer;

import com.facebook.react.ReactPackage;

public class BackgroundTimerPackage implements ReactPackage {
}
