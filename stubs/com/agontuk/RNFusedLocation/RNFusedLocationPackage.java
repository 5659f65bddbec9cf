// Stand-in for com.agontuk.RNFusedLocation.RNFusedLocationPackage, the React Native package of react-native-geolocation-service: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.agontuk.RNFusedLocation;

import com.facebook.react.ReactPackage;

public class RNFusedLocationPackage implements ReactPackage {
}
