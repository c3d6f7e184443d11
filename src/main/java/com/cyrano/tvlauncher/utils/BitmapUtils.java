package com.cyrano.tvlauncher.utils;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds bitmaps set aside for reuse; MemoryManager empties the pool when memory is trimmed.
 */
public class BitmapUtils {

    private static final List<SoftReference<Bitmap>> sReusePool = new ArrayList<>();

    public static synchronized void clearReusePool() {
        sReusePool.clear();
    }
}
