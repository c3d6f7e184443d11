/*
 * Wraps an Android Toast that is always centred on screen. The static show builds one at 2000 ms
 * and shows it at once, while makeText builds one for the caller to show later.
 */
package com.cyrano.tvlauncher.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/** A short centred toast; makeText takes the time in milliseconds. */
public class iOSToast {

    private final Toast toast;

    private iOSToast(Context context, String text, int durationMs) {
        // Toast has only two lengths, so anything above 2000 ms picks LENGTH_LONG, and 2000 or
        // less picks LENGTH_SHORT.
        toast = Toast.makeText(context.getApplicationContext(), text,
                durationMs > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static iOSToast makeText(Context context, String text, int durationMs) {
        return new iOSToast(context, text, durationMs);
    }

    public static void show(Context context, String text) {
        makeText(context, text, 2000).show();
    }

    public void show() {
        toast.show();
    }
}
