/*
 * Wraps one SharedPreferences file, "cyrano", in private mode. Every call looks the file up by
 * that name, so all readers and writers share it. Each setter edits one key and commits it
 * synchronously, and each getter returns the given default when the key is absent.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's "cyrano" preferences. Writes are committed at once, as some callers
 * restart the process right after.
 */
public class SharePreferenceDataUtil {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
    }

    public static String getSharedStringData(Context context, String key, String defValue) {
        // A key stored under a different type makes the SharedPreferences getter throw
        // ClassCastException instead of returning the default.
        return prefs(context).getString(key, defValue);
    }

    public static void setSharedStringData(Context context, String key, String value) {
        // commit blocks until the value is written to disk, and its boolean result is dropped
        // here.
        prefs(context).edit().putString(key, value).commit();
    }

    public static int getSharedIntData(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static int getSharedIntData(Context context, String key) {
        // An absent key reads as 0.
        return getSharedIntData(context, key, 0);
    }

    public static void setSharedIntData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static boolean getSharedBooleanData(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setSharedBooleanData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).commit();
    }
}
