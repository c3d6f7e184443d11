package com.cyrano.tvlauncher.utils;

import android.content.Context;

/** The home screen style chosen in the theme settings: 0 colourful, 1 family, 2 modern. */
public class HomeTheme {

    public static int getCurrentStyle(Context context) {
        return SharePreferenceDataUtil.getSharedIntData(context, "Interface_Style", 0);
    }

    public static boolean isModern(int style) {
        return style == 2;
    }
}
