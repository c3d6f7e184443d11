/*
 * Keeps two configuration strings (a URL and an app id) in private SharedPreferences, with one
 * shared save timestamp, a source tag and the app's version code. init must run first: until it
 * does, every save and clear does nothing and every getter returns null, 0 or false. init wipes
 * the store when the installed version code differs from the stored one. Each save stamps the
 * current time, and the getters return values only while less than three hours have passed since
 * the latest save. getRemainingTime and getCacheInfo derive their countdown and status text from
 * that same timestamp.
 */
package com.cyrano.tvlauncher.storage.persistence.caching;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConfigCache {
    private static final String TAG = "ConfigCache";
    private static final String PREFS_NAME = "config_cache";
    private static final String KEY_COS_URL = "cached_cos_url";
    private static final String KEY_APP_ID = "cached_app_id";
    private static final String KEY_CACHE_TIME = "cache_timestamp";
    private static final String KEY_SOURCE = "cache_source";
    private static final String KEY_VERSION_CODE = "cache_version_code";

    /**
     * 3 h × 60 × 60 × 1000 = 10,800,000 ms; the L suffix makes the product a long.
     */
    private static final long CACHE_DURATION_MS = 3 * 60 * 60 * 1000L;

    public static final String SOURCE_SO = "so_layer";
    public static final String SOURCE_JAVA = "java_layer";

    /**
     * Both fields are volatile so the unlocked check in init sees prefs assigned before the flag
     * reads true.
     */
    private static volatile boolean isInitialized = false;
    private static volatile SharedPreferences prefs;

    /**
     * Double-checked locking: the first check skips the lock on repeat calls, and the second stops
     * two racing threads from both running the version check. Only the application context is
     * kept, so the caller's context is not held.
     */
    public static void init(Context context) {
        if (isInitialized) {
            return;
        }

        synchronized (ConfigCache.class) {
            if (isInitialized) {
                return;
            }

            prefs = context.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            checkVersionUpgrade(context);
            // Set last, so other methods see the flag only after prefs exists and any stale data
            // is cleared.
            isInitialized = true;
        }

    }

    private static void checkVersionUpgrade(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            int currentVersionCode = packageInfo.versionCode;
            // -1 means no version was ever stored, as on a fresh store or after clearCache, and in
            // that case nothing is wiped.
            int cachedVersionCode = prefs.getInt(KEY_VERSION_CODE, -1);

            // A different app version invalidates everything cached so far
            if (cachedVersionCode != -1 && cachedVersionCode != currentVersionCode) {
                prefs.edit().clear().apply();
            }

            // Runs after the clear, so the current version code outlives the wipe and the next
            // init compares against it.
            prefs.edit().putInt(KEY_VERSION_CODE, currentVersionCode).apply();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Writing the URL also restamps the shared timestamp, so it renews the app id's validity too.
     * For example, a save at 0 h and another at 2 h keep both values valid until 5 h.
     */
    public static void saveCosUrl(String cosUrl, String source) {
        if (!isInitialized || prefs == null) {
            return;
        }

        try {
            prefs.edit()
                    .putString(KEY_COS_URL, cosUrl)
                    .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                    .putString(KEY_SOURCE, source)
                    .apply();
        } catch (Exception e) {
        }
    }

    public static void saveAppId(String appId, String source) {
        if (!isInitialized || prefs == null) {
            return;
        }

        try {
            prefs.edit()
                    .putString(KEY_APP_ID, appId)
                    .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                    .putString(KEY_SOURCE, source)
                    .apply();
        } catch (Exception e) {
        }
    }

    public static void saveConfig(String cosUrl, String appId, String source) {
        if (!isInitialized || prefs == null) {
            return;
        }

        try {
            prefs.edit()
                    .putString(KEY_COS_URL, cosUrl)
                    .putString(KEY_APP_ID, appId)
                    .putLong(KEY_CACHE_TIME, System.currentTimeMillis())
                    .putString(KEY_SOURCE, source)
                    .apply();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the cache is not initialized or is expired, and also when the stored value
     * is missing or empty, so callers need only a null check.
     */
    public static String getCachedCosUrl() {
        if (!isInitialized || prefs == null) {
            return null;
        }

        if (!isValid()) {
            return null;
        }

        try {
            String cosUrl = prefs.getString(KEY_COS_URL, null);

            // An empty stored string counts the same as no value.
            if (cosUrl == null || cosUrl.isEmpty()) {
                return null;
            }

            String source = prefs.getString(KEY_SOURCE, "unknown");
            long cacheTime = getCacheTime();
            long remainingMinutes = (CACHE_DURATION_MS - (System.currentTimeMillis() - cacheTime)) / 60000;

            return cosUrl;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCachedAppId() {
        if (!isInitialized || prefs == null) {
            return null;
        }

        if (!isValid()) {
            return null;
        }

        try {
            String appId = prefs.getString(KEY_APP_ID, null);

            if (appId == null || appId.isEmpty()) {
                return null;
            }

            return appId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A timestamp of 0 or less means nothing was ever saved. Otherwise the cache is valid while
     * now minus the save time is under 10,800,000 ms: 10,799,999 ms elapsed is valid, and
     * 10,800,000 is not. A negative elapsed time, as when the clock moves back, also counts as
     * valid.
     */
    public static boolean isValid() {
        if (!isInitialized || prefs == null) {
            return false;
        }

        try {
            long cacheTime = prefs.getLong(KEY_CACHE_TIME, 0);

            if (cacheTime <= 0) {
                return false;
            }

            long currentTime = System.currentTimeMillis();
            long elapsed = currentTime - cacheTime;

            boolean valid = elapsed < CACHE_DURATION_MS;

            return valid;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getCacheSource() {
        if (!isInitialized || prefs == null) {
            return null;
        }

        try {
            return prefs.getString(KEY_SOURCE, null);
        } catch (Exception e) {
            return null;
        }
    }

    public static long getCacheTime() {
        if (!isInitialized || prefs == null) {
            return 0;
        }

        try {
            return prefs.getLong(KEY_CACHE_TIME, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    public static void clearCache() {
        if (!isInitialized || prefs == null) {
            return;
        }

        try {
            prefs.edit().clear().apply();
        } catch (Exception e) {
        }
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Clamped to zero once expired. For example, with a save 1 h ago it returns 10,800,000 −
     * 3,600,000 = 7,200,000 ms.
     */
    public static long getRemainingTime() {
        long cacheTime = getCacheTime();
        if (cacheTime <= 0) {
            return 0;
        }

        long expireTime = cacheTime + CACHE_DURATION_MS;
        long remaining = expireTime - System.currentTimeMillis();

        return remaining > 0 ? remaining : 0;
    }

    /**
     * Builds a status text. The source and save time appear even after expiry, but the lengths
     * come from the expiry-checked getters, so they read 0 once the cache lapses. Only lengths are
     * shown, never the values themselves.
     */
    public static String getCacheInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== 配置缓存状态 ===\n");
        sb.append("已初始化: ").append(isInitialized ? "是" : "否").append("\n");
        sb.append("有效性: ").append(isValid() ? "有效" : "过期/无效").append("\n");

        String source = getCacheSource();
        if (source != null) {
            String sourceDisplay = source;
            if (SOURCE_SO.equals(source)) {
                sourceDisplay = "SO层(Native)";
            } else if (SOURCE_JAVA.equals(source)) {
                sourceDisplay = "Java层(VM虚拟化)";
            }
            sb.append("数据来源: ").append(sourceDisplay).append("\n");
        }

        long cacheTime = getCacheTime();
        if (cacheTime > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            sb.append("缓存时间: ").append(sdf.format(new Date(cacheTime))).append("\n");
        }

        long remaining = getRemainingTime();
        if (remaining > 0) {
            // For example, 7,500,000 ms remaining gives 2 hours (7,200,000 ms) and a leftover
            // 300,000 ms, which is 5 minutes.
            long hours = remaining / (60 * 60 * 1000);
            long minutes = (remaining % (60 * 60 * 1000)) / (60 * 1000);
            sb.append("剩余时间: ").append(hours).append("小时").append(minutes).append("分钟\n");
        }

        String cosUrl = getCachedCosUrl();
        String appId = getCachedAppId();

        sb.append("COS_URL长度: ").append(cosUrl != null ? cosUrl.length() : 0).append("\n");
        sb.append("APP_ID长度: ").append(appId != null ? appId.length() : 0).append("\n");

        return sb.toString();
    }
}
