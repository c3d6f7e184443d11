package com.cyrano.tvlauncher.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.activity.CrashReportActivity;
import com.cyrano.tvlauncher.server.LocalProxyServer;
import com.cyrano.tvlauncher.storage.persistence.caching.ConfigCache;
import com.cyrano.tvlauncher.sync.CloudSyncLifecycleHandler;
import com.cyrano.tvlauncher.utils.AnrWatchDog;
import com.cyrano.tvlauncher.utils.Logger;
import com.cyrano.tvlauncher.utils.PrefKeys;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.utils.RemoteSearchServer;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;
import com.cyrano.tvlauncher.utils.UpdateManager;

import org.json.JSONObject;

/**
 * The app's Application. At start-up it stores the server settings of res/values/config.xml
 * where the requests read them, starts the services that run from launch, and asks the server
 * (act=ini) for the settings it owns.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    /** Settings that the server owns, stored as text when its config answer holds them. */
    private static final String[] SERVER_TEXTS = {"app_name", "app_description",
            "contact_service_type", "contact_service_value", "contact_service_text"};

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                showCrashReport(e);
            }
        });
        ConfigCache.init(this);
        storeSettings();
        registerActivityLifecycleCallbacks(new CloudSyncLifecycleHandler());
        new AnrWatchDog(this).start();
        LocalProxyServer.getInstance().start(this);
        RemoteSearchServer.start(this);
        fetchServerConfig();
    }

    @Override
    public void onTerminate() {
        LocalProxyServer.getInstance().stop();
        RemoteSearchServer.stop();
        super.onTerminate();
    }

    /** An uncaught exception opens the crash report (in its own process) with the stack trace, and this process ends. */
    private void showCrashReport(Throwable e) {
        startActivity(new Intent(this, CrashReportActivity.class).putExtra("crash_report", Log.getStackTraceString(e))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Stores the server address, path, token, cipher mode and keys under the names their readers
     * use, RC4-encrypted with the secret they decrypt them with. Per-user rights (vip, live) come
     * only from a login and are not written here.
     */
    private void storeSettings() {
        store(PrefKeys.SERVER_URL, R.string.server_url);
        store("BASE_HOST", R.string.base_host);
        store("Authorization", R.string.authorization);
        store(PrefKeys.RC4_KEY, R.string.rc4_key);
        store(PrefKeys.RSA_KEY, R.string.rsa_key);
        store(PrefKeys.AES_KEY, R.string.aes_key);
        store(PrefKeys.AES_IV, R.string.aes_iv);
        store(PrefKeys.APP_KEY, R.string.app_key);
        SharePreferenceDataUtil.setSharedIntData(this, PrefKeys.ENCRYPT_TYPE, getResources().getInteger(R.integer.encrypt_type));
    }

    private void store(String name, int setting) {
        SharePreferenceDataUtil.setSharedStringData(this, name, Rc4.encry_RC4_string(getString(setting), PrefKeys.RC4_KEY));
    }

    /** Sends the update check's act=ini request and keeps the server-owned fields of its answer. */
    private void fetchServerConfig() {
        MyVolley.getRequestQueue().add(UpdateManager.iniRequest(this, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                saveServerConfig(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.w(TAG, "服务器配置获取失败: " + error);
            }
        }));
    }

    /** The ini answer's msg is plain JSON, as the update check reads it. */
    private void saveServerConfig(String response) {
        try {
            JSONObject root = new JSONObject(response);
            if (!"200".equals(root.optString("code"))) return;
            JSONObject msg = new JSONObject(root.optString("msg"));
            for (String key : SERVER_TEXTS) {
                if (msg.has(key)) SharePreferenceDataUtil.setSharedStringData(this, key, msg.optString(key));
            }
            if (msg.has("Allow_changing_styles")) {
                SharePreferenceDataUtil.setSharedIntData(this, "Allow_changing_styles", msg.optInt("Allow_changing_styles", 1));
            }
            // The voice search switch, which VoiceCommandHelper.dispatchSearch reads (1 = on).
            if (msg.has("search")) {
                SharePreferenceDataUtil.setSharedIntData(this, "search", msg.optInt("search"));
            }
        } catch (Exception e) {
            Logger.e(TAG, "服务器配置解析失败: " + e.getMessage());
        }
    }
}
