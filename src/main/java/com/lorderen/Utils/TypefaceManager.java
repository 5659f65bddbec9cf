/*
 * Caches one Typeface per font so each asset file is read once per process. A single shared
 * instance is created lazily; the factory and the lookup are both synchronized, so concurrent
 * callers share one cache.
 */
package com.lorderen.Utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.EnumMap;
import java.util.Map;

/**
 * Loads each of the app's fonts from the assets once and hands out the same Typeface afterwards.
 */
public class TypefaceManager {

    private static TypefaceManager instance;

    private final AssetManager mAssets;
    private final Map<FontsTypeface, Typeface> mTypefaces = new EnumMap<>(FontsTypeface.class);

    private TypefaceManager(AssetManager assets) {
        mAssets = assets;
    }

    /**
     * The AssetManager passed on later calls is ignored; the first caller's one is kept.
     */
    public static synchronized TypefaceManager getInstance(AssetManager assets) {
        if (instance == null) {
            instance = new TypefaceManager(assets);
        }
        return instance;
    }

    public synchronized Typeface getTypeFace(FontsTypeface font) {
        Typeface typeface = mTypefaces.get(font);
        // A font is loaded on its first request and the cached object is returned from then on.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(mAssets, font.assetPath);
            mTypefaces.put(font, typeface);
        }
        return typeface;
    }
}
