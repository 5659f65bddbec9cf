// Stand-in for SoLoader (com.facebook.soloader), React Native's loader of native libraries: the
// bridge stand-in beside it is plain Java, so there is no native library to load on the JVM.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
