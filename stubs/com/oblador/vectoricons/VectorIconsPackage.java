// Stand-in for com.oblador.vectoricons.VectorIconsPackage, the React Native package of react-native-vector-icons: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.oblador.vectoricons;

import com.facebook.react.ReactPackage;

public class VectorIconsPackage implements ReactPackage {
}
