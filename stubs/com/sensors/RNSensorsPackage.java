// Stand-in for com.sensors.RNSensorsPackage, the React Native package of react-native-sensors: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.sensors;

import com.facebook.react.ReactPackage;

public class RNSensorsPackage implements ReactPackage {
}
