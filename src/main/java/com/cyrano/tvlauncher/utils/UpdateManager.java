/*
 * Runs the app's self-update flow, from checking the server to installing the APK. checkUpdate
 * sends the act=ini request built by iniRequest through the shared Volley queue.
 * handleCheckUpdateResponse parses the server version, notes and download URL, then calls
 * showUpdateDialog when the server version is newer. That method lays an UpdateDialogView over the
 * activity's content view, and choosing update-now starts Utils.startDownloadApk with the
 * registered Handler. Progress comes back through updateDownloadProgress, which closes the dialog
 * when the download completes, and installApk then opens the system package installer. The
 * singleton keeps the activity, the dialog, the Handler and the parsed update fields between these
 * calls, and destroy releases them.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.DeprecatedAliases;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.view.UpdateDialogView;
import com.cyrano.tvlauncher.view.iOSToast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    private static UpdateManager instance;
    private Context context;
    private String serverVersion;
    private String updateContent;
    private String updateUrl;
    /**
     * Set from the server's "compel" field; a value of 1 makes the dialog a forced update, and any
     * other value does not.
     */
    private int isforceup = 0;

    private Activity activity;
    private UpdateDialogView updateDialogView;
    /**
     * Fallback total used by updateDownloadProgress when a caller passes a negative total.
     */
    private float totalSize = 0;
    private Handler handler;

    /**
     * Allows one check in flight at a time; it is cleared by both Volley listeners and by destroy.
     */
    private final AtomicBoolean isChecking = new AtomicBoolean(false);
    /**
     * Plain flag that stops installApk from running again while it is already running; each exit
     * path of installApk resets it.
     */
    private boolean isInstalling = false;

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Only the application context is kept here; the activity is stored only when the caller
        // passed an Activity.
        this.context = context.getApplicationContext();
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    // ==================== 检查更新 ====================

    public void checkUpdate(Activity activity) {
        // Atomically switches the flag from false to true, so a second call made while a request
        // is pending logs a warning and returns.
        if (!isChecking.compareAndSet(false, true)) {
            Logger.w(TAG, "正在检查更新，请勿重复请求");
            return;
        }

        this.activity = activity;
        this.context = activity.getApplicationContext();

        RequestQueue requestQueue = MyVolley.getRequestQueue();
        StringRequest stringRequest = iniRequest(context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The flag is cleared before parsing, so a new check can start as soon as any
                // answer arrives.
                isChecking.set(false);
                handleCheckUpdateResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isChecking.set(false);
                Logger.e(TAG, "检查更新失败: " + (error != null ? error.getMessage() : "未知错误"));
                // The toast uses the activity passed to this call and is skipped if that activity
                // is finishing.
                if (activity != null && !activity.isFinishing()) {
                    iOSToast.show(activity, "检查更新失败，请稍后重试");
                }
            }
        });
        // 30-second timeout, one retry, and a backoff multiplier of 1.0, so the retry waits the
        // same 30 seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    /**
     * The act=ini request, from the settings stored at start-up: its answer holds the update and
     * the settings that the server owns. MyApplication sends it at start-up as well.
     */
    public static StringRequest iniRequest(final Context context, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Each stored value is read with "" as the default and passed through Rc4.decry_RC4 with
        // PrefKeys.DECRYPT_KEY. These values are read once, when the request is built.
        String url = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.SERVER_URL, ""), PrefKeys.DECRYPT_KEY);
        final String RC4Key = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.RC4KEY, ""), PrefKeys.DECRYPT_KEY);
        final String RSAKey = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.RSAKEY, ""), PrefKeys.DECRYPT_KEY);
        final String AESKey = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.AESKEY, ""), PrefKeys.DECRYPT_KEY);
        final String AESIv = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.AESIV, ""), PrefKeys.DECRYPT_KEY);
        final String APPKEY = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, PrefKeys.APPKEY, ""), PrefKeys.DECRYPT_KEY);
        // Selects the cipher used in getParams; the default is 1.
        int type = SharePreferenceDataUtil.getSharedIntData(context, PrefKeys.MI_TYPE, 1);

        return new StringRequest(Request.Method.POST, url + "/api.php?app=" + DeprecatedAliases.sourceTwo + "&act=ini", listener, errorListener){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The Authorization value is read and decoded each time Volley asks for headers,
                // unlike the values above, so it reflects the stored value at send time.
                String Authorization = Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(context, "Authorization", ""), PrefKeys.DECRYPT_KEY);
                headers.put("Authorization", Authorization);
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                // The user, password and markcode fields are all the device's Android ID.
                String phone = Utils.GetAndroidID(context);
                String password = Utils.GetAndroidID(context);
                String time = GetTimeStamp.timeStamp();
                // Plain form, for example "user=ID&password=ID&markcode=ID&t=TIME", which is then
                // encrypted and signed.
                String nocrc4 = "user="+phone+"&password="+password+"&markcode="+ Utils.GetAndroidID(context)+"&t="+ time;
                String encrypt = null;
                // Type 1 uses RC4, 2 uses RSA (an exception is only logged), and 3 uses AES. Any
                // other type leaves encrypt null.
                if(type == 1){
                    encrypt = Rc4.encry_RC4_string(nocrc4,RC4Key);
                }
                else if(type == 2){
                    try {
                        encrypt = Rsa.encrypt_Rsa(nocrc4,RSAKey);
                    }
                    catch (Exception e) {
                        Logger.e("捕获异常", e);
                    }
                }
                else if(type == 3){
                    encrypt = AES.encrypt_Aes(AESKey,nocrc4,AESIv);
                }
                // The signature covers the plain form plus "&" and APPKEY, not the encrypted data.
                String strsign = SignUtils.sign(nocrc4 +"&"+APPKEY);
                Map<String,String> params = new HashMap<String, String>();
                params.put("data",encrypt);
                params.put("sign",strsign);
                return params;
            }
        };
    }

    private void handleCheckUpdateResponse(String response) {
        try {
            // An empty answer is only logged; the user sees no message.
            if (response == null || response.trim().isEmpty()) {
                Logger.w(TAG, "检查更新响应为空");
                return;
            }

            JSONObject jsonObject = new JSONObject(response);
            String code = jsonObject.optString("code");
            // "msg" holds JSON as a string and is parsed a second time. If it is missing,
            // optString yields "", and new JSONObject("") throws, which the catch below logs.
            JSONObject msg = new JSONObject(jsonObject.optString("msg"));

            // These values are stored on the instance because showUpdateDialog and startDownload
            // read them later.
            serverVersion = msg.optString("app_bb");
            updateContent = msg.optString("app_nshow");
            updateUrl = msg.optString("app_nurl");
            isforceup = msg.optInt("compel");

            String currentVersion = Utils.getVersion(context);
            int result = compareVersions(currentVersion, serverVersion);

            // The dialog needs both a "200" code and an older local version. For example, local
            // "1.2.0" against server "1.3" compares to -1, so the dialog is shown.
            if ("200".equals(code) && result < 0) {
                showUpdateDialog(updateContent, updateUrl);
            } else {
                Logger.i(TAG, "当前已是最新版本: " + currentVersion);
            }

        } catch (Exception e) {
            Logger.e(TAG, "解析更新数据失败: " + e.getMessage());
        }
    }

    // ==================== 更新弹窗 ====================

    public void showUpdateDialog(String content, String url) {
        // Needs the activity set by init or checkUpdate; without a live one, nothing is shown or
        // saved.
        if (activity == null || activity.isFinishing()) {
            Logger.w(TAG, "Activity已销毁，无法显示弹窗");
            return;
        }

        // The download URL is saved under "update_url" before the dialog is built.
        SharePreferenceDataUtil.setSharedStringData(context, "update_url", url);
        this.updateUrl = url;

        // Removes any earlier dialog so only one overlay is attached.
        dismissDialog();

        updateDialogView = new UpdateDialogView(activity);

        // "1.0.0" is shown if the package lookup throws.
        String currentVersion = "1.0.0";
        try {
            currentVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Logger.e("捕获异常", e);
        }

        // The notes are split on ";" into bullet points separated by blank lines; "Fix A;Add B"
        // becomes "• Fix A\n\n• Add B".
        String[] split = content.split(";");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < split.length; i++) {
            builder.append("• ").append(split[i]);
            if (i < split.length - 1) {
                builder.append("\n\n");
            }
        }

        updateDialogView.setServerVersion(serverVersion);
        updateDialogView.setCurrentVersion(currentVersion);
        updateDialogView.setUpdateContent(builder.toString());
        updateDialogView.setForceUpdate(isforceup == 1);
        updateDialogView.setOnUpdateListener(new UpdateDialogView.OnUpdateListener() {
            @Override
            public void onUpdateNow() {
                startDownload();
            }

            @Override
            public void onUpdateLater() {
                dismissDialog();
            }
        });

        // The view is added full size to the activity's content root so it covers the screen. If
        // that root is null, the view is built but never attached, and isShowing stays false.
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.addView(updateDialogView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Focus goes to the update-now button so a key press can start the download right
            // away.
            updateDialogView.focusUpdateNowButton();
        }
    }

    public void dismissDialog() {
        // The view is detached only if it has a parent, but the field is nulled either way, so
        // isShowing becomes false.
        if (updateDialogView != null && updateDialogView.getParent() != null) {
            ((ViewGroup) updateDialogView.getParent()).removeView(updateDialogView);
        }
        updateDialogView = null;
    }

    // ==================== 下载处理 ====================

    private void startDownload() {
        if (updateDialogView != null) {
            updateDialogView.showDownloadProgress();
        }
        // Uses the updateUrl saved by showUpdateDialog and the Handler from setDownloadHandler, so
        // that Handler must be set before the user chooses update-now.
        Utils.startDownloadApk(context, updateUrl, handler);
    }

    public void setDownloadHandler(Handler handler) {
        this.handler = handler;
    }

    public void setDownloadTotalSize(float totalSize) {
        this.totalSize = totalSize;
    }

    public void updateDownloadProgress(float currentSize, float totalSize) {
        // A negative total means the caller did not know it. For example, (500, -1) with a stored
        // total of 1000 reports 500 of 1000.
        if (totalSize < 0) {
            totalSize = this.totalSize;
        }

        if (updateDialogView != null) {
            updateDialogView.updateDownloadProgress(currentSize, totalSize);

            // The dialog closes once the current size reaches the total. A zero total never closes
            // it.
            if (currentSize >= totalSize && totalSize > 0) {
                dismissDialog();
            }
        }
    }

    // ==================== 安装处理 ====================

    public void installApk(String filePath) {
        if (isInstalling) {
            Logger.w(TAG, "正在安装中，忽略重复请求");
            return;
        }
        isInstalling = true;

        // The path is trimmed before use.
        File file = new File(filePath.trim());
        if (!file.exists()) {
            Logger.e(TAG, "APK文件不存在: " + filePath);
            isInstalling = false;
            return;
        }

        // Without install permission, the settings screen opens and the method returns, so
        // installApk must be called again once the user allows it.
        if (!Utils.canInstallApk(context)) {
            Logger.w(TAG, "未获取安装未知来源应用权限，引导用户设置");
            Utils.gotoInstallPermissionSetting(context);
            if (activity != null && !activity.isFinishing()) {
                iOSToast.show(activity, "请在设置中允许安装未知来源应用");
            }
            isInstalling = false;
            return;
        }

        Logger.i(TAG, "开始安装APK，文件大小: " + formatFileSize(file.length()));

        try {
            // Mode 604 gives the owner read/write and everyone else read access to the APK, so
            // another app can read it. Failures are logged and the install still proceeds.
            Process process = Runtime.getRuntime().exec(new String[]{"chmod", "604", file.getPath()});
            try {
                process.waitFor();
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            Logger.e("捕获异常", e);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From API 24, the file is shared as a FileProvider content URI with authority packageName
        // + ".fileprovider" and a read grant; older versions pass a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "安装APK失败: " + e.getMessage());
            try {
                // The second attempt uses a plain file URI without the read-grant flag. A toast is
                // shown only if this attempt also fails.
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW);
                fallbackIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallbackIntent);
            } catch (Exception e2) {
                Logger.e(TAG, "兜底安装也失败: " + e2.getMessage());
                if (activity != null && !activity.isFinishing()) {
                    iOSToast.show(activity, "安装失败，请手动安装");
                }
            }
        } finally {
            // The flag is reset once the installer activity has been started or has failed; the
            // install itself continues outside this method.
            isInstalling = false;
        }
    }

    // ==================== 工具方法 ====================

    public void destroy() {
        // Closes the dialog, drops pending Handler messages, releases the activity and clears the
        // check flag. The application context and the parsed update fields stay.
        dismissDialog();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        activity = null;
        isChecking.set(false);
    }

    public boolean isShowing() {
        return updateDialogView != null && updateDialogView.getParent() != null;
    }

    public boolean isForceUpdateShowing() {
        // True only while the dialog is attached and the last parsed "compel" value was 1.
        return isShowing() && isforceup == 1;
    }

    public static String formatFileSize(double size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        // The power of 1024 comes from the base-1024 logarithm, truncated. For 1536, log is about
        // 1.06, giving 1 and "1.5 KB"; for 0.5 the result truncates to 0, giving "0.5 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.##").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Returns a negative, zero or positive number rather than just -1/0/1. Null sorts before any
     * string, and two nulls are equal.
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return (version1 == null && version2 == null) ? 0 : (version1 == null ? -1 : 1);
        }

        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");

        int maxLength = Math.max(v1Parts.length, v2Parts.length);

        for (int i = 0; i < maxLength; i++) {
            // Missing trailing parts count as 0, so "1.0" equals "1", and "1.2" against "1.10"
            // returns 2-10 = -8.
            int v1Num = i < v1Parts.length ? parseVersionPart(v1Parts[i]) : 0;
            int v2Num = i < v2Parts.length ? parseVersionPart(v2Parts[i]) : 0;

            if (v1Num != v2Num) {
                return v1Num - v2Num;
            }
        }

        return 0;
    }

    private static int parseVersionPart(String part) {
        try {
            // A part that is not a plain integer, such as "2-beta", counts as 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
