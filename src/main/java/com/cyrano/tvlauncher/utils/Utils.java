/*
 * Static helpers whose only shared state is the one loading dialog. Toasts and the loading overlay
 * are built in code from panel and label rather than inflated from layouts. startDownloadApk saves
 * the update on a worker thread and reports through Handler messages. The path it reports can then
 * go to installApk, while canInstallApk and gotoInstallPermissionSetting check for, and send the
 * user to, the unknown-sources permission on Android 8 and later.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrano.tvlauncher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import device.cache.DeviceIdHelper;

/** Shared helpers: toasts, the loading overlay, device and version info, the APK download and install. */
public class Utils {

    /** The one loading overlay on screen, so that loadingClose_Tv can close it from anywhere. */
    private static Dialog loadingDialog;

    /** The device's Android id, as device.cache.DeviceIdHelper reads it. */
    public static String GetAndroidID(Context context) {
        return DeviceIdHelper.getDeviceId(context);
    }

    /** A toast with an icon (such as R.drawable.toast_smile or toast_err) before the text. */
    public static void showToast(Context context, String text, int iconRes) {
        LinearLayout box = panel(context, LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconRes);
        // The icon is square, sm_40 on each side, and sits left of the label.
        int size = context.getResources().getDimensionPixelSize(R.dimen.sm_40);
        box.addView(icon, new LinearLayout.LayoutParams(size, size));
        box.addView(label(context, text));
        // Shown on the application context, so the toast does not hold the calling activity.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(box);
        toast.setDuration(Toast.LENGTH_SHORT);
        // Centred on screen instead of the default position near the bottom.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Resolves the string resource, then builds the same toast.
     */
    public static void showToast(Context context, int textRes, int iconRes) {
        showToast(context, context.getString(textRes), iconRes);
    }

    /**
     * Takes the text and context in the other order and delegates unchanged.
     */
    public static void showToast(String text, Context context, int iconRes) {
        showToast(context, text, iconRes);
    }

    /** Shows a modal loading overlay with the given text, replacing any that is open. */
    public static void loadingShow_tv(Context context, int textRes) {
        // Closing first keeps at most one overlay. Without it, the old dialog would stay on screen
        // with no reference left to close it.
        loadingClose_Tv();
        LinearLayout box = panel(context, LinearLayout.VERTICAL);
        box.addView(new ProgressBar(context));
        box.addView(label(context, context.getString(textRes)));
        loadingDialog = new Dialog(context, R.style.iOSDialogStyle);
        // Outside touches do not close it; the back key still can, since cancelable keeps its
        // default.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(box);
        loadingDialog.show();
    }

    public static void loadingClose_Tv() {
        // If the dialog is not showing there is nothing to dismiss, but the reference is still
        // cleared below.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
            } catch (RuntimeException e) {
                // its window is already gone with its activity
            }
        }
        // Cleared in every case, so neither the dialog nor its activity context is held after
        // closing.
        loadingDialog = null;
    }

    private static LinearLayout panel(Context context, int orientation) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(orientation);
        box.setGravity(Gravity.CENTER);
        int pad = context.getResources().getDimensionPixelSize(R.dimen.sm_24);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        // ARGB colour; the alpha byte 0xE6 is 230 of 255, about 90% opaque.
        bg.setColor(0xE6202430);
        bg.setCornerRadius(pad);
        box.setBackground(bg);
        return box;
    }

    private static TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        // Left padding separates the text from the icon in the horizontal toast.
        view.setPadding(context.getResources().getDimensionPixelSize(R.dimen.sm_12), 0, 0, 0);
        return view;
    }

    /** The versionName, compared with the server's app_bb. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.e("捕获异常", e);
            // Returns an empty string rather than null when the lookup fails.
            return "";
        }
    }

    /**
     * Downloads the APK on a worker thread and reports to the handler, if any: what=1001 at the
     * start (obj 0f), 1002 on progress (obj Float percent 0-100), 1003 when done (obj String path),
     * 1004 on failure (obj the message).
     */
    public static void startDownloadApk(Context context, final String url, final Handler handler) {
        // The worker thread holds only the application context.
        final Context app = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Posted before connecting, so the UI can show the start at once.
                    post(handler, 1001, 0f);
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    // HttpURLConnection follows redirects within the same protocol. A redirect
                    // from http to https, or back, arrives here as a 3xx code and is reported as a
                    // failure.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // getContentLength returns -1 when the server sends no length. Then percent
                    // stays -1, never exceeds shown, and no progress message is sent.
                    long total = conn.getContentLength();
                    File dir = app.getExternalFilesDir(null);
                    // Falls back to the internal cache directory when external storage is
                    // unavailable. The fixed name means each download overwrites the previous
                    // file.
                    File file = new File(dir != null ? dir : app.getCacheDir(), "update.apk");
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int n, shown = -1;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Computed in long, so done * 100 does not overflow. For example,
                            // total 2000000 and done 1000000 give 50.
                            int percent = total > 0 ? (int) (done * 100 / total) : -1;
                            // Posts only when the whole percent rises, so there are at most 101
                            // progress messages (0 to 100), however many chunks are read.
                            if (percent > shown) {
                                shown = percent;
                                post(handler, 1002, (float) percent);
                            }
                        }
                    }
                    // Sent after try-with-resources has closed the file, so the path names a
                    // complete file.
                    post(handler, 1003, file.getAbsolutePath());
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null".
                    post(handler, 1004, String.valueOf(e.getMessage()));
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }, "apk-download").start();
    }

    private static void post(Handler handler, int what, Object obj) {
        // With a null handler the download runs without reports. sendToTarget delivers on the
        // handler's own looper thread.
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    public static void installApk(Context context, String path) {
        UpdateManager manager = UpdateManager.getInstance();
        manager.init(context);
        manager.installApk(path);
    }

    public static boolean canInstallApk(Context context) {
        // Before Android 8 (API 26) there is no per-app install permission to query, so this
        // returns true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
    }

    public static void gotoInstallPermissionSetting(Context context) {
        // On Android 8 and later this opens this app's own unknown-sources page; earlier versions
        // open the security settings.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()))
                : new Intent(Settings.ACTION_SECURITY_SETTINGS);
        // Needed because the context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Devices without a matching settings screen throw here; the error is logged and
            // nothing opens.
            Logger.e("捕获异常", e);
        }
    }

    /** Rotates each Latin letter by 13 places; other characters stay. */
    public static String strRot13(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Example: 'n' gives ('n' - 'a' + 13) % 26 = 0, which is 'a'. Applying the rotation
            // twice returns the original text.
            if (c >= 'a' && c <= 'z') c = (char) ('a' + (c - 'a' + 13) % 26);
            else if (c >= 'A' && c <= 'Z') c = (char) ('A' + (c - 'A' + 13) % 26);
            sb.append(c);
        }
        return sb.toString();
    }
}
