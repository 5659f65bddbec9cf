// Stand-in for com.cmcewen.blurview.BlurViewPackage, the React Native package of react-native-blur: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.cmcewen.blurview;

import com.facebook.react.ReactPackage;

public class BlurViewPackage implements ReactPackage {
}
