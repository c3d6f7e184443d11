/*
 * Converts dp values to pixels using a display density that is read once and cached in static
 * fields.
 */
package app.display;

import android.content.Context;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class DisplayUtil {
    private static int screenHeight = -1;
    private static float density = -1.0f;

    // Reads FontSettingManager.customMetrics when that class exists, else the system display metrics.
    private static void loadMetrics(Context context) {
        // A negative density means the metrics are not loaded yet; once set, the value is reused
        // by every later call.
        if (density < 0.0f) {
            try {
                // Reflection reads a static field of a class that may be absent; any exception,
                // including a missing class or field, falls back to the context's resource
                // metrics.
                Field customMetricsField = Class.forName("com.tencent.mobileqq.app.FontSettingManager").getDeclaredField("customMetrics");
                customMetricsField.setAccessible(true);
                Object value = customMetricsField.get(null);
                if (value instanceof DisplayMetrics) {
                    DisplayMetrics displayMetrics = (DisplayMetrics) value;
                    density = displayMetrics.density;
                    screenHeight = displayMetrics.heightPixels;
                }
            } catch (Exception e) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                density = displayMetrics.density;
                screenHeight = displayMetrics.heightPixels;
            }
        }
    }

    public static int dpToPx(Context context, float dp) {
        // The input is halved before scaling: 10 dp at density 2.0 gives 5 × 2.0 + 0.5 = 10.5,
        // which truncates to 10 px.
        return scaleToPixels(context, (dp * 160.0f) / 320.0f);
    }

    private static int scaleToPixels(Context context, float value) {
        if (density == -1.0f) {
            loadMetrics(context);
        }
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel instead of
        // always down.
        return (int) ((value * density) + 0.5f);
    }
}
