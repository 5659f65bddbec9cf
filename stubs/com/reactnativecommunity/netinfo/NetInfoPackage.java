// Stand-in for com.reactnativecommunity.netinfo.NetInfoPackage, the React Native package of @react-native-community/netinfo: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.reactnativecommunity.netinfo;

import com.facebook.react.ReactPackage;

public class NetInfoPackage implements ReactPackage {
}
