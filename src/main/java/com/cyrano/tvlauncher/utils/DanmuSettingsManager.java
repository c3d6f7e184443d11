/*
 * Keeps danmu display settings in one private SharedPreferences file and reads them back with
 * range checks. A server JSON object becomes a DanmuServerConfig through fromJson and is handed to
 * initFromServer. That method records the user-editable flag and copies the server values into
 * preferences when the user may not edit them, or once when they may and no sync has been marked
 * yet. The getters clamp or snap stored values and write corrections back. Static helpers build
 * labels, step through option values and scale text size from the screen's dp width, caching the
 * phone-or-not result in a static field.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;

import com.cyrano.tvlauncher.application.MyApplication;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 弹幕设置管理器
 * 用于保存和读取用户的弹幕设置
 */
public class DanmuSettingsManager {

    /**
     * Every instance opens this same file, so all instances read and write one shared set of
     * values.
     */
    public static final String PREFS_NAME = "cyrano";
    public static final String KEY_ENABLED = "danmu_enabled";
    public static final String KEY_WINDOW_ENABLED = "danmu_window_enabled";
    public static final String KEY_DUPLICATE = "danmu_duplicate";
    public static final String KEY_WHITE = "danmu_white";
    /**
     * The stored int is used as an index into SPEED_LABELS and SPEED_FACTORS, so it must stay
     * within 0..4.
     */
    public static final String KEY_SPEED = "danmu_speed";  // 0-4
    /**
     * Stored as a percentage that setters snap to one of ALPHA_VALUES.
     */
    public static final String KEY_ALPHA = "danmu_alpha";  // 透明度
    /**
     * A float scale that setters snap to one of SIZE_VALUES.
     */
    public static final String KEY_SIZE = "danmu_size";    // 弹幕大小
    public static final String KEY_LINE = "danmu_line";    // 最大行数
    public static final String KEY_MAX_COUNT = "danmu_max_count";  // 最大弹幕数量
    public static final String KEY_FULL_LOAD = "danmu_full_load";  // 全量加载所有弹幕
    /**
     * Written by initFromServer and by applyServerConfig; resetToDefault leaves it alone.
     */
    public static final String KEY_USER_EDITABLE = "danmu_user_editable"; // 用户是否可设置
    /**
     * Set only after server values are first applied while editing is allowed; clearing it through
     * resetSyncStatus makes the next editable initFromServer overwrite local values again.
     */
    public static final String KEY_SERVER_CONFIG_SYNCED = "danmu_server_config_synced"; // 服务器配置是否已同步
    public static final String KEY_BG_USER_EDITABLE = "bg_user_editable"; // 背景显示设置是否允许用户设置
    /**
     * Set by initBgFromServer when the background is editable and cleared when it is not or on
     * resetBgSyncStatus.
     */
    public static final String KEY_BG_SYNCED = "bg_server_config_synced"; // 背景显示配置是否已同步

    // 不同页面的背景独立开关（key 前缀 + 页面类型）
    public static final String KEY_PREFIX_BG_PAGE_EDITABLE = "bg_page_editable_";

    /**
     * Private-mode preferences opened in the constructor; every accessor goes through this handle.
     */
    private final SharedPreferences prefs;

    // 默认值
    public static final int DEFAULT_LINE_V4 = 1;            // Android 5以下默认1行
    /**
     * V5 values apply when SDK_INT is at least LOLLIPOP (API 21) and V4 values below it, chosen in
     * getDefaultLineBySystem, getDefaultMaxCountBySystem and applyServerConfig.
     */
    public static final int DEFAULT_LINE_V5 = 2;            // Android 5+默认2行
    public static final int DEFAULT_MAX_COUNT_V4 = 1500;    // Android 5以下默认弹幕数
    public static final int DEFAULT_MAX_COUNT_V5 = 4000;    // Android 5+默认弹幕数
    public static final boolean DEFAULT_FULL_LOAD = false;
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_WINDOW_ENABLED = true;
    public static final boolean DEFAULT_DUPLICATE = true;
    public static final boolean DEFAULT_WHITE = false;
    public static final int DEFAULT_SPEED = 2;
    public static final int DEFAULT_ALPHA = 80;
    public static final float DEFAULT_SIZE = 1.0f;

    // 最小/最大值限制
    public static final int LINE_MIN = 1;
    public static final int LINE_MAX = 3;
    /**
     * getMaxCount replaces values outside 500..20000 with the device default, while saveMaxCount
     * clamps them to these bounds.
     */
    public static final int MAX_COUNT_MAX = 20000;
    public static final int MAX_COUNT_MIN = 500;
    public static final int SPEED_MIN = 0;
    public static final int SPEED_MAX = 4;
    public static final int ALPHA_MIN = 20;
    public static final int ALPHA_MAX = 100;
    /**
     * Step used by getAlphaNext and getAlphaPrev; starting from 20 it visits exactly the entries
     * of ALPHA_VALUES.
     */
    public static final int ALPHA_STEP = 20;
    // 全量加载模式的上限
    public static final int MAX_FULL_LOAD_COUNT = 30000;

    // 速度选项标签（0-4共5档）
    public static final String[] SPEED_LABELS = {"很慢", "慢速", "适中", "快速", "很快"};

    // 透明度选项
    public static final int[] ALPHA_VALUES = {20, 40, 60, 80, 100};
    /**
     * Parallel to ALPHA_VALUES by index, and getAlphaLabel returns the entry at the matched index.
     */
    public static final String[] ALPHA_LABELS = {"20%", "40%", "60%", "80%", "100%"};

    // 弹幕大小选项
    public static final float[] SIZE_VALUES = {0.5f, 0.7f, 1.0f, 1.2f, 1.5f};
    /**
     * Parallel to SIZE_VALUES by index; index 2 (1.0f) is the fallback used throughout the size
     * helpers.
     */
    public static final String[] SIZE_LABELS = {"极小", "小", "适中", "大", "极大"};

    // 缓存的屏幕类型判定结果
    private static Boolean cachedIsPhoneScreen = null;

    // 速度档位系数: 很慢→很快
    public static final float[] SPEED_FACTORS = {4.5f, 3.5f, 2.5f, 1.8f, 1.2f};

    /**
     * 服务器配置数据类
     */
    public static class DanmuServerConfig {
        // 弹幕开关
        public boolean danmuEnabled;
        // 弹幕设置窗口全局开关
        public boolean danmuWindowEnabled;

        // 速度及 Android 5+ 设置
        public int danmuSpeed;              // 0-4，5个档位
        /**
         * Only one of the V5 and V4 groups reaches preferences, picked by the device's SDK level
         * in applyServerConfig.
         */
        public int danmuLineV5;
        public boolean danmuFullLoadV5;
        public int danmuMaxCountV5;

        // Android 5以下 设置
        public int danmuLineV4;
        public boolean danmuFullLoadV4;
        public int danmuMaxCountV4;

        // 通用设置
        public int danmuAlpha;
        /**
         * Read with optDouble and narrowed to float.
         */
        public float danmuSize;
        public boolean danmuDuplicate;      // 重复弹幕开关
        public boolean danmuWhite;          // 白色弹幕模式

        // 用户可编辑开关
        public boolean userEditable;

        // 背景显示设置（全局开关）
        public boolean bgUserEditable;       // 背景显示开关

        // 不同页面的背景独立开关
        public Map<String, Boolean> pageBgUserEditable;  // 页面类型 -> 是否可编辑

        /**
         * Each field is read with optInt or optDouble and a fallback, so absent keys take defaults
         * instead of throwing. Flags are true only when the value equals exactly 1, so 2 reads as
         * false. No range check happens here: applyServerConfig stores these values as they are,
         * and the getters correct them on a later read.
         */
        public static DanmuServerConfig fromJson(JSONObject json) {
            DanmuServerConfig config = new DanmuServerConfig();

            // 弹幕开关：
            // 0=关闭, 1=开启
            config.danmuEnabled = json.optInt("Danmu_enabled", 1) == 1;
            // 弹幕设置窗口全局开关：
            // 0=禁用设置窗口, 1=允许用户调整弹幕设置（默认值为1）
            config.danmuWindowEnabled = json.optInt("Danmu_window_enabled", 1) == 1;

            // 通用设置
            config.danmuSpeed = json.optInt("Danmu_speed", DEFAULT_SPEED);
            config.danmuAlpha = json.optInt("Danmu_alpha", DEFAULT_ALPHA);
            config.danmuSize = (float) json.optDouble("Danmu_size", DEFAULT_SIZE);

            // Android 5+ 和 Android 5以下分别设置
            int defaultLine = json.optInt("Danmu_line", getDefaultLineBySystem());
            // Lookup chain: per-version key, then generic Danmu_line, then the running device's
            // default. Example: {"Danmu_line":3} gives 3 to both V4 and V5; with no keys on an API
            // 21+ device, both become 2, including the V4 field.
            config.danmuLineV4 = json.optInt("Danmu_line_v4", defaultLine);
            config.danmuLineV5 = json.optInt("Danmu_line_v5", defaultLine);

            // Same chain as lines. With no keys on an API 21+ device, both fields become 4000; on
            // an older device both become 1500.
            int defaultMaxCount = json.optInt("Danmu_max_count", getDefaultMaxCountBySystem());
            config.danmuMaxCountV4 = json.optInt("Danmu_max_count_v4", defaultMaxCount);
            config.danmuMaxCountV5 = json.optInt("Danmu_max_count_v5", defaultMaxCount);

            // 分版本的全量加载开关，缺省时使用通用的 Danmu_full_load
            config.danmuFullLoadV4 = json.optInt("Danmu_full_load_v4",
                json.optInt("Danmu_full_load", DEFAULT_FULL_LOAD ? 1 : 0)) == 1;
            // Each version's flag falls back to the generic Danmu_full_load, and then to 0,
            // meaning off.
            config.danmuFullLoadV5 = json.optInt("Danmu_full_load_v5",
                json.optInt("Danmu_full_load", DEFAULT_FULL_LOAD ? 1 : 0)) == 1;

            // Duplicates default to on (1) and white mode to off (0) when the keys are missing.
            config.danmuDuplicate = json.optInt("Danmu_duplicate", 1) == 1;
            config.danmuWhite = json.optInt("Danmu_white", 0) == 1;

            // 用户可编辑开关（默认可编辑）
            config.userEditable = json.optInt("Danmu_user_editable", 1) == 1;

            // 解析背景显示设置（全局开关）
            config.bgUserEditable = json.optInt("Bg_user_editable", 1) == 1;
            
            // 解析不同页面的背景独立开关
            config.pageBgUserEditable = new HashMap<>();
            // Each of these five pages gets a map entry even when its key is absent, defaulting to
            // editable. The map therefore holds exactly these five keys for initPageBgFromServer.
            String[] pageTypes = {"home", "detail", "category", "search", "splash"};
            for (String page : pageTypes) {
                String key = "Bg_" + page + "_user_editable";
                boolean editable = json.optInt(key, 1) == 1;
                config.pageBgUserEditable.put(page, editable);
            }

            return config;
        }
    }

    /**
     * Only this constructor sets prefs, so each instance reads the shared "cyrano" file.
     */
    public DanmuSettingsManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取速度档位对应的速度因子，越界时返回默认档位的因子
     */
    public static float getSpeedFactor(int speedLevel) {
        // Guards the array index. Example: getSpeedFactor(7) returns SPEED_FACTORS[2], which is
        // 2.5f.
        if (speedLevel >= 0 && speedLevel < SPEED_FACTORS.length) {
            return SPEED_FACTORS[speedLevel];
        }
        return SPEED_FACTORS[DEFAULT_SPEED];
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, DEFAULT_ENABLED);
    }

    public void resetSyncStatus() {
        // After this, the next initFromServer call with an editable config copies server values
        // over the user's settings.
        prefs.edit().putBoolean(KEY_SERVER_CONFIG_SYNCED, false).apply();
    }

    public void saveEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public boolean isWindowEnabled() {
        return prefs.getBoolean(KEY_WINDOW_ENABLED, DEFAULT_WINDOW_ENABLED);
    }

    public void saveWindowEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_WINDOW_ENABLED, enabled).apply();
    }

    public boolean isDuplicateEnabled() {
        return prefs.getBoolean(KEY_DUPLICATE, DEFAULT_DUPLICATE);
    }

    public void saveDuplicateEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DUPLICATE, enabled).apply();
    }

    public boolean isWhiteEnabled() {
        return prefs.getBoolean(KEY_WHITE, DEFAULT_WHITE);
    }

    public void saveWhiteEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_WHITE, enabled).apply();
    }

    /**
     * A read can also write: an out-of-range stored value is replaced by DEFAULT_SPEED and
     * persisted.
     */
    public int getSpeed() {
        int speed = prefs.getInt(KEY_SPEED, DEFAULT_SPEED);
        // 确保速度值在有效范围内 (0-4)
        if (speed < 0 || speed > 4) {
            speed = DEFAULT_SPEED;
            saveSpeed(speed);
        }
        return speed;
    }

    public void saveSpeed(int speed) {
        // 限制在 0-4 范围内
        if (speed < 0) speed = 0;
        // Clamps rather than falling back, so saveSpeed(9) stores 4, while a stored 9 read by
        // getSpeed becomes 2.
        if (speed > 4) speed = 4;
        prefs.edit().putInt(KEY_SPEED, speed).apply();
    }

    /**
     * Picks the nearest entry of ALPHA_VALUES, keeping the earlier one on ties because the
     * comparison is strict. Example: a stored 50 is 10 from both 40 and 60, so 40 wins; 10 exceeds
     * 5, so 40 is saved and returned. A stored 83 is within 5 of 80 and is returned unchanged as
     * 83.
     */
    public int getAlpha() {
        int alpha = prefs.getInt(KEY_ALPHA, DEFAULT_ALPHA);
        // 确保透明度为有效值（ALPHA_VALUES 中的值）
        int validAlpha = ALPHA_VALUES[ALPHA_VALUES.length - 1]; // 默认100%
        int minDiff = Integer.MAX_VALUE;
        for (int a : ALPHA_VALUES) {
            int diff = Math.abs(alpha - a);
            if (diff < minDiff) {
                minDiff = diff;
                validAlpha = a;
            }
        }
        // The 5-point tolerance means only values more than 5 away from every option get
        // rewritten.
        if (Math.abs(alpha - validAlpha) > 5) {
            // 旧值不在有效范围内，自动修正
            saveAlpha(validAlpha);
            alpha = validAlpha;
        }
        return alpha;
    }

    /**
     * The stored value is always one of ALPHA_VALUES. Example: saveAlpha(70) ties between 60 and
     * 80 and stores 60.
     */
    public void saveAlpha(int alpha) {
        // 找到最接近的有效值
        int closestAlpha = ALPHA_VALUES[ALPHA_VALUES.length - 1];
        int minDiff = Integer.MAX_VALUE;
        for (int a : ALPHA_VALUES) {
            int diff = Math.abs(alpha - a);
            if (diff < minDiff) {
                minDiff = diff;
                closestAlpha = a;
            }
        }
        prefs.edit().putInt(KEY_ALPHA, closestAlpha).apply();
    }

    /**
     * Same nearest-value check as getAlpha, with a 0.05 tolerance. Example: a stored 2.0f is
     * nearest to 1.5f and 0.5 away, so 1.5f is saved and returned.
     */
    public float getSize() {
        float size = prefs.getFloat(KEY_SIZE, DEFAULT_SIZE);
        // 确保大小为有效值（SIZE_VALUES 中的值）
        float validSize = SIZE_VALUES[2]; // 默认1.0
        float minDiff = Float.MAX_VALUE;
        for (float s : SIZE_VALUES) {
            float diff = Math.abs(size - s);
            if (diff < minDiff) {
                minDiff = diff;
                validSize = s;
            }
        }
        if (Math.abs(size - validSize) > 0.05f) {
            // 旧值不在有效范围内，自动修正
            saveSize(validSize);
            size = validSize;
        }
        return size;
    }

    /**
     * Snaps to the nearest size. Example: saveSize(0.9f) stores 1.0f.
     */
    public void saveSize(float size) {
        // 找到最接近的有效值
        float closestSize = SIZE_VALUES[2];
        float minDiff = Float.MAX_VALUE;
        for (float s : SIZE_VALUES) {
            float diff = Math.abs(size - s);
            if (diff < minDiff) {
                minDiff = diff;
                closestSize = s;
            }
        }
        prefs.edit().putFloat(KEY_SIZE, closestSize).apply();
    }

    /**
     * A stored value outside 1..3 is replaced by the device default rather than clamped: a stored
     * 5 becomes 2 on API 21+ and 1 below it.
     */
    public int getLine() {
        int line = prefs.getInt(KEY_LINE, getDefaultLineBySystem());
        // 确保行数在 1-3 范围内
        if (line < LINE_MIN || line > LINE_MAX) {
            line = getDefaultLineBySystem();
            saveLine(line);
        }
        return line;
    }

    public void saveLine(int line) {
        // 限制在 1-3 范围内
        if (line < LINE_MIN) line = LINE_MIN;
        if (line > LINE_MAX) line = LINE_MAX;
        // Clamps, so saveLine(0) stores 1.
        prefs.edit().putInt(KEY_LINE, line).apply();
    }

    /**
     * Example: a stored 25000 becomes 4000 on API 21+ (1500 below it) and is persisted, while
     * saveMaxCount(25000) would store 20000.
     */
    public int getMaxCount() {
        int maxCount = prefs.getInt(KEY_MAX_COUNT, getDefaultMaxCountBySystem());
        // 确保弹幕上限在合理范围内（500-20000）
        if (maxCount < MAX_COUNT_MIN || maxCount > MAX_COUNT_MAX) {
            maxCount = getDefaultMaxCountBySystem();
            saveMaxCount(maxCount);
        }
        return maxCount;
    }

    public void saveMaxCount(int maxCount) {
        if (maxCount < MAX_COUNT_MIN) maxCount = MAX_COUNT_MIN;
        if (maxCount > MAX_COUNT_MAX) maxCount = MAX_COUNT_MAX;
        prefs.edit().putInt(KEY_MAX_COUNT, maxCount).apply();
    }

    public boolean isFullLoad() {
        return prefs.getBoolean(KEY_FULL_LOAD, DEFAULT_FULL_LOAD);
    }

    public void saveFullLoad(boolean fullLoad) {
        prefs.edit().putBoolean(KEY_FULL_LOAD, fullLoad).apply();
    }

    /**
     * 从服务器初始化配置
     */
    public void initFromServer(DanmuServerConfig config) {
        // A null config changes nothing, not even the user-editable flag.
        if (config == null) return;

        // 从服务器获取用户可编辑开关状态
        saveUserEditable(config.userEditable);

        // When editing is locked, server values are applied on every call. When it is allowed,
        // they are applied only while the sync flag is false. Otherwise local settings stay as
        // they are.
        if (!config.userEditable) {
            // 用户不可编辑，强制应用服务器配置
            applyServerConfig(config);
        } else if (!isServerConfigSynced()) {
            // 用户可编辑，但首次需要同步服务器配置
            applyServerConfig(config);
            // The locked branch leaves the sync flag as it is, so after an unlock the server
            // values are applied again only if the flag is still false.
            markServerConfigSynced();
        }
        // 用户可编辑且已同步过，保持本地设置不变
    }

    /**
     * 应用服务器配置
     */
    private void applyServerConfig(DanmuServerConfig config) {
        // All keys go through one editor and one apply, so they are committed together. Values are
        // written raw and corrected later by the getters.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_ENABLED, config.danmuEnabled);
        editor.putBoolean(KEY_WINDOW_ENABLED, config.danmuWindowEnabled);
        editor.putInt(KEY_SPEED, config.danmuSpeed);
        editor.putInt(KEY_ALPHA, config.danmuAlpha);
        editor.putFloat(KEY_SIZE, config.danmuSize);
        
        // 根据系统版本选择对应的行数、上限和全量加载设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+ the V5 line, count and full-load values are used; below that, the V4
            // ones.
            editor.putInt(KEY_LINE, config.danmuLineV5);
            editor.putInt(KEY_MAX_COUNT, config.danmuMaxCountV5);
            editor.putBoolean(KEY_FULL_LOAD, config.danmuFullLoadV5);
        } else {
            editor.putInt(KEY_LINE, config.danmuLineV4);
            editor.putInt(KEY_MAX_COUNT, config.danmuMaxCountV4);
            editor.putBoolean(KEY_FULL_LOAD, config.danmuFullLoadV4);
        }
        
        editor.putBoolean(KEY_DUPLICATE, config.danmuDuplicate);
        editor.putBoolean(KEY_WHITE, config.danmuWhite);
        // Repeats the flag that initFromServer has already saved through saveUserEditable.
        editor.putBoolean(KEY_USER_EDITABLE, config.userEditable);
        editor.apply();
    }

    public boolean isUserEditable() {
        // Missing flag means editable, matching the server default of 1 in fromJson.
        return prefs.getBoolean(KEY_USER_EDITABLE, true);
    }

    private void saveUserEditable(boolean editable) {
        prefs.edit().putBoolean(KEY_USER_EDITABLE, editable).apply();
    }

    public boolean isServerConfigSynced() {
        return prefs.getBoolean(KEY_SERVER_CONFIG_SYNCED, false);
    }

    private void markServerConfigSynced() {
        prefs.edit().putBoolean(KEY_SERVER_CONFIG_SYNCED, true).apply();
    }

    // ==================== 背景显示设置相关方法 ====================

    /**
     * 获取背景显示设置是否允许用户编辑（全局开关）
     */
    public boolean isBgUserEditable() {
        // Missing flag means editable, matching Bg_user_editable's default in fromJson.
        return prefs.getBoolean(KEY_BG_USER_EDITABLE, true);
    }

    /**
     * 页面类型背景独立开关相关方法
     * pageType: home(首页), detail(详情页), category(分类页), search(搜索页), splash(启动页)
     */
    public boolean isPageBgUserEditable(String pageType) {
        // A null or empty page type returns true without reading preferences.
        if (pageType == null || pageType.isEmpty()) {
            return true;
        }
        // Example: "home" reads the key "bg_page_editable_home".
        String key = KEY_PREFIX_BG_PAGE_EDITABLE + pageType;
        // 默认允许编辑
        return prefs.getBoolean(key, true);
    }

    /**
     * 从服务器初始化不同页面的背景独立开关
     * @param pageSettings 页面类型 -> 是否可编辑 的映射
     */
    public void initPageBgFromServer(Map<String, Boolean> pageSettings) {
        // Only keys present in the map are written; pages absent from it keep their earlier stored
        // values.
        if (pageSettings == null || pageSettings.isEmpty()) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Boolean> entry : pageSettings.entrySet()) {
            String key = KEY_PREFIX_BG_PAGE_EDITABLE + entry.getKey();
            editor.putBoolean(key, entry.getValue());
        }
        editor.apply();
    }

    /**
     * 从服务器初始化背景显示设置（全局开关）
     */
    public void initBgFromServer(boolean userEditable) {
        // Stores only the global flag and the sync marker, copying no background values. Each
        // write is a separate apply.
        prefs.edit().putBoolean(KEY_BG_USER_EDITABLE, userEditable).apply();
        // 不可编辑时清除同步标记；可编辑且尚未同步时标记为已同步
        if (!userEditable) {
            // Locking clears the marker, so a later unlock marks it synced again on the next call.
            prefs.edit().putBoolean(KEY_BG_SYNCED, false).apply();
        } else if (!isBgSynced()) {
            markBgSynced();
        }
    }

    /**
     * 获取背景显示配置是否已同步
     */
    public boolean isBgSynced() {
        return prefs.getBoolean(KEY_BG_SYNCED, false);
    }

    /**
     * Called only from initBgFromServer, when the background is editable and not yet synced.
     */
    private void markBgSynced() {
        prefs.edit().putBoolean(KEY_BG_SYNCED, true).apply();
    }

    /**
     * 重置背景同步状态（用于强制重新同步）
     */
    public void resetBgSyncStatus() {
        // The next initBgFromServer call with an editable flag sets the marker again.
        prefs.edit().putBoolean(KEY_BG_SYNCED, false).apply();
    }

    /**
     * 恢复默认设置
     */
    public void resetToDefault() {
        // Line and max count use the device-specific defaults. The user-editable flag, both sync
        // markers and the background flags are left untouched.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ENABLED, DEFAULT_ENABLED);
        editor.putBoolean(KEY_WINDOW_ENABLED, DEFAULT_WINDOW_ENABLED);
        editor.putBoolean(KEY_DUPLICATE, DEFAULT_DUPLICATE);
        editor.putBoolean(KEY_WHITE, DEFAULT_WHITE);
        editor.putInt(KEY_SPEED, DEFAULT_SPEED);
        editor.putInt(KEY_ALPHA, DEFAULT_ALPHA);
        editor.putFloat(KEY_SIZE, DEFAULT_SIZE);
        editor.putInt(KEY_LINE, getDefaultLineBySystem());
        editor.putInt(KEY_MAX_COUNT, getDefaultMaxCountBySystem());
        editor.putBoolean(KEY_FULL_LOAD, DEFAULT_FULL_LOAD);
        // 注意：这里不重置 KEY_USER_EDITABLE，因为那是服务器控制的
        editor.apply();
    }

    /**
     * 保存所有设置
     */
    public void saveAll(boolean enabled, int speed, int alpha, float size, int line) {
        // This overload stores the settings-window switch at its default.
        saveAll(enabled, DEFAULT_WINDOW_ENABLED, speed, alpha, size, line);
    }

    /**
     * 保存所有设置
     * @param enabled 是否启用
     * @param windowEnabled 弹幕设置窗口开关
     * @param speed 速度（0-4）
     * @param alpha 透明度
     * @param size 大小
     * @param line 行数
     */
    public void saveAll(boolean enabled, boolean windowEnabled, int speed, int alpha, float size, int line) {
        // Duplicates are stored as true, the same value as DEFAULT_DUPLICATE.
        saveAll(enabled, windowEnabled, true, speed, alpha, size, line);
    }

    public void saveAll(boolean enabled, boolean windowEnabled, boolean duplicateEnabled, int speed, int alpha, float size, int line) {
        // This overload stores white mode at its default.
        saveAll(enabled, windowEnabled, duplicateEnabled, DEFAULT_WHITE, speed, alpha, size, line);
    }

    /**
     * Writes the values as given, without the clamping and snapping the single setters apply, and
     * leaves max count and full load as they were; the getters correct out-of-range values when
     * they next read them.
     */
    public void saveAll(boolean enabled, boolean windowEnabled, boolean duplicateEnabled, boolean whiteEnabled, int speed, int alpha, float size, int line) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ENABLED, enabled);
        editor.putBoolean(KEY_WINDOW_ENABLED, windowEnabled);
        editor.putBoolean(KEY_DUPLICATE, duplicateEnabled);
        editor.putBoolean(KEY_WHITE, whiteEnabled);
        editor.putInt(KEY_SPEED, speed);
        editor.putInt(KEY_ALPHA, alpha);
        editor.putFloat(KEY_SIZE, size);
        editor.putInt(KEY_LINE, line);
        editor.apply();
    }

    /**
     * 根据系统版本获取默认行数
     */
    public static int getDefaultLineBySystem() {
        // LOLLIPOP is API 21.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? DEFAULT_LINE_V5 : DEFAULT_LINE_V4;
    }

    /**
     * 根据系统版本获取默认弹幕数
     */
    public static int getDefaultMaxCountBySystem() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ? DEFAULT_MAX_COUNT_V5 : DEFAULT_MAX_COUNT_V4;
    }

    /**
     * 获取速度标签
     */
    public static String getSpeedLabel(int speed) {
        // An out-of-range speed shows the label of the default level, "适中".
        if (speed < 0 || speed > 4) speed = DEFAULT_SPEED;
        return SPEED_LABELS[speed];
    }

    /**
     * 获取透明度标签
     */
    public static String getAlphaLabel(int alpha) {
        // 找到最接近的有效值
        int closestAlpha = ALPHA_VALUES[ALPHA_VALUES.length - 1];
        // Nearest option, with the earlier one winning ties. Example: 50 yields "40%" and 95
        // yields "100%".
        int closestIndex = ALPHA_VALUES.length - 1;
        int minDiff = Integer.MAX_VALUE;
        for (int i = 0; i < ALPHA_VALUES.length; i++) {
            int diff = Math.abs(alpha - ALPHA_VALUES[i]);
            if (diff < minDiff) {
                minDiff = diff;
                closestAlpha = ALPHA_VALUES[i];
                closestIndex = i;
            }
        }
        return ALPHA_LABELS[closestIndex];
    }

    /**
     * 获取弹幕大小标签
     */
    public static String getSizeLabel(float size) {
        // Uses upper thresholds rather than nearest distance. Example: 0.55f gets index 1, "小",
        // although saveSize would snap 0.55f to 0.5f.
        int closestIndex = 2;
        // 按大小区间选择标签
        if (size <= 0.5f) closestIndex = 0;
        else if (size <= 0.7f) closestIndex = 1;
        else if (size <= 1.0f) closestIndex = 2;
        else if (size <= 1.2f) closestIndex = 3;
        else closestIndex = 4;
        return SIZE_LABELS[closestIndex];
    }

    /**
     * 获取弹幕大小索引
     */
    public static int getSizeIndex(float size) {
        // Matches within 0.05 of an option, otherwise returns 2. Example: 0.6f matches nothing and
        // returns 2.
        for (int i = 0; i < SIZE_VALUES.length; i++) {
            if (Math.abs(size - SIZE_VALUES[i]) < 0.05f) {
                return i;
            }
        }
        return 2; // 默认索引
    }
    /**
     * 获取行数标签
     */
    public static String getLineLabel(int line) {
        return line + "行";
    }

    /**
     * 切换速度（下一个）
     */
    public static boolean getSpeedNext(int currentSpeed, int[] result) {
        // Wraps from 4 back to 0 and always returns true. The caller must pass an array of at
        // least one element.
        int newSpeed = currentSpeed + 1;
        if (newSpeed > 4) newSpeed = 0;
        result[0] = newSpeed;
        return true;
    }

    /**
     * 切换速度（上一个）
     */
    public static boolean getSpeedPrev(int currentSpeed, int[] result) {
        int newSpeed = currentSpeed - 1;
        // At 0 it returns false and leaves result unchanged, so there is no wrap downward.
        if (newSpeed < 0) return false;
        result[0] = newSpeed;
        return true;
    }

    /**
     * 切换透明度（下一个）
     */
    public static boolean getAlphaNext(int currentAlpha, int[] result) {
        // Wraps to 20 once the current value reaches 100. Example: 80 gives 100, and 100 gives 20.
        int newAlpha = currentAlpha + ALPHA_STEP;
        if (currentAlpha >= ALPHA_MAX) newAlpha = ALPHA_MIN;
        result[0] = newAlpha;
        return true;
    }

    /**
     * 切换透明度（上一个）
     */
    public static boolean getAlphaPrev(int currentAlpha, int[] result) {
        int newAlpha = currentAlpha - ALPHA_STEP;
        // Example: 40 gives 20; 20 returns false and leaves result unchanged.
        if (newAlpha < ALPHA_MIN) return false;
        result[0] = newAlpha;
        return true;
    }

    /**
     * 切换弹幕大小（下一个）
     */
    public static boolean getSizeNext(float currentSize, float[] result) {
        // Off-grid sizes count as index 2 first, so 0.6f steps to 1.2f; 1.5f wraps to 0.5f.
        int currentIndex = getSizeIndex(currentSize);
        int newIndex = currentIndex + 1;
        if (newIndex >= SIZE_VALUES.length) newIndex = 0;
        result[0] = SIZE_VALUES[newIndex];
        return true;
    }

    /**
     * 切换弹幕大小（上一个）
     */
    public static boolean getSizePrev(float currentSize, float[] result) {
        int currentIndex = getSizeIndex(currentSize);
        // Returns false at the smallest size, or when a size under 0.05 away from 0.5f is passed.
        if (currentIndex <= 0) return false;
        result[0] = SIZE_VALUES[currentIndex - 1];
        return true;
    }

    /**
     * 切换行数（下一个）
     */
    public static boolean getLineNext(int currentLine, int[] result) {
        int newLine = currentLine + 1;
        // Wraps from 3 back to 1.
        if (newLine > LINE_MAX) newLine = LINE_MIN;
        result[0] = newLine;
        return true;
    }

    /**
     * 切换行数（上一个）
     */
    public static boolean getLinePrev(int currentLine, int[] result) {
        int newLine = currentLine - 1;
        // Returns false at 1 and leaves result unchanged.
        if (newLine < LINE_MIN) return false;
        result[0] = newLine;
        return true;
    }

    /**
     * The first successful call decides the answer for the rest of the process, whatever context
     * later calls pass, until resetScreenTypeCache clears it. If both contexts are null it returns
     * false without caching anything.
     */
    public static boolean isPhoneScreen(Context context) {
        // 优先使用缓存的值
        if (cachedIsPhoneScreen != null) {
            return cachedIsPhoneScreen;
        }

        // 如果没传入context，尝试使用应用的Context
        if (context == null) {
            context = MyApplication.getAppContext();
            if (context == null) {
                return false;
            }
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // 转换为DP宽度 (px / density)
        float density = dm.density > 0 ? dm.density : 1.0f;
        // A zero density would divide by zero, so 1.0 is used instead. Example: 1920 px at density
        // 2.0 is 960 dp, which is not a phone.
        float widthDp = dm.widthPixels / density;

        // 宽度小于等于 480dp 视为手机
        cachedIsPhoneScreen = widthDp <= 480;

        return cachedIsPhoneScreen;
    }
    // 清除缓存的方法（用于重新判定屏幕类型）
    public static void resetScreenTypeCache() {
        // The next isPhoneScreen call measures the display again.
        cachedIsPhoneScreen = null;
    }
    /**
     * 获取根据分辨率调整的适配因子
     * 手机屏幕返回1.0，其余按DP宽度分档放大
     */
    public static float getTvSizeMultiplier(Context context) {
        // Phone screens and a null context get 1.0f. Wider screens scale by dp width: 1920 px at
        // density 1.5 is 1280 dp, giving 1.7f, and at density 2.0 it is 960 dp, giving 1.5f.
        if (context == null) return 1.0f;
        if (isPhoneScreen(context)) return 1.0f;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
        // 获取密度（相对于基准 DPI 160）
        float density = dm.density;
        if (density <= 0) density = 1.0f;
        
        // 转换为 DP 宽度，这样可以屏蔽高分屏带来的物理像素差异
        float widthDp = dm.widthPixels / density;
        
        if (widthDp <= 640) return 1.3f;
        if (widthDp <= 960) return 1.5f;
        if (widthDp <= 1280) return 1.7f;
        return 2.0f;
    }

    /**
     * 计算优化后的弹幕尺寸
     * @param context 上下文
     * @param userScale 用户设定的缩放比例 (0.5-1.5)
     * @return 乘以屏幕适配因子后的缩放比例
     */
    public static float getAdaptiveSize(Context context, float userScale) {
        // Example: a user scale of 1.0f on a 960 dp screen gives 1.5f, and 0.5f on a phone stays
        // 0.5f.
        return userScale * getTvSizeMultiplier(context);
    }
}
