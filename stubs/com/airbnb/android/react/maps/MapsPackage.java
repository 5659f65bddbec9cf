// Stand-in for com.airbnb.android.react.maps.MapsPackage, the React Native package of react-native-maps: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.airbnb.android.react.maps;

import com.facebook.react.ReactPackage;

public class MapsPackage implements ReactPackage {
}
