// Stand-in for com.horcrux.svg.SvgPackage, the React Native package of react-native-svg: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {
}
