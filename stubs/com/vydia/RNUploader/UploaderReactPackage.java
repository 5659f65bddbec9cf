// Stand-in for com.vydia.RNUploader.UploaderReactPackage, the React Native package of react-native-background-upload: its JavaScript is not
// part of this project, so the package adds no native modules and no view managers.
package com.vydia.RNUploader;

import com.facebook.react.ReactPackage;

public class UploaderReactPackage implements ReactPackage {
}
