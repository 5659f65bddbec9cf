package com.lorderen.Utils;

/**
 * The fonts the app ships under assets/fonts.
 */
public enum FontsTypeface {
    OpenSans_SemiBold("fonts/OpenSans-SemiBold.ttf");

    final String assetPath;

    FontsTypeface(String assetPath) {
        this.assetPath = assetPath;
    }
}
