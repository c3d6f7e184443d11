/*
 * Chooses and draws the background of the app's pages from three sources. The first is a built-in
 * theme index 0-23 mapped to drawables and names. The second is a per-page user choice stored in
 * theme_setting as page_bg_<key>. The third is a backend configuration in cyranoSp, keyed
 * page_<type>_bg_ or splash_bg_, with a mode of solid, gradient, image or video. applyBackground,
 * applyHomeBackground, applyDetailBackground and applySplashBackground all resolve in the same
 * order: a changed config clears the user choice and is applied, then an existing config is used
 * unless editing is allowed and the user has an index, then the user index, then a default
 * drawable. A config is tracked by a version string built from its fields and compared with the
 * version last recorded for the page key, while image and video modes load asynchronously, and
 * several splash URLs are first raced with HEAD requests.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.palette.graphics.Palette;

import com.cyrano.tvlauncher.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 背景主题管理器
 * 管理背景索引：0-5水墨，6-11极光，12-17瓷白，18-23纯色
 */
public class BackgroundThemeManager {
    
    /**
     * The theme_setting file holds the global theme index, the per-page indices under
     * page_bg_<pageKey> and the applied-version strings under bg_config_applied_<pageKey>; the
     * backend configuration lives in a separate file read through cyranoSp.
     */
    private static final String PREF_NAME = "theme_setting";
    private static final String KEY_BACKGROUND_THEME_INDEX = "background_theme_index";
    
    private static final String KEY_AUTO_COLOR = "auto_color_mode";
    
    /**
     * Per-page user theme keys are this prefix plus the page key, so PAGE_HOME is stored as
     * page_bg_home; a missing key reads back as -1, which every caller treats as no user choice.
     */
    private static final String KEY_PAGE_PREFIX = "page_bg_";
    
    /**
     * Applied-version keys are this prefix plus the page key, for example
     * bg_config_applied_vod_detail, and hold the string getCurrentBgConfigVersion built when that
     * config was last applied or first detected as changed.
     */
    private static final String KEY_BG_CONFIG_APPLIED_PREFIX = "bg_config_applied_";
    private static final String KEY_BG_CONFIG_TIMESTAMP = "bg_config_timestamp";
    private static final String KEY_BG_CONFIG_VERSION = "bg_config_version";
    
    /** 页面标识 - 全部页面 */
    public static final String PAGE_ALL = "all";
    /** 页面标识 - 首页 */
    public static final String PAGE_HOME = "home";
    /** 页面标识 - 首页-炫彩风格 */
    public static final String PAGE_HOME_UI_0 = "home_ui_0";
    /** 页面标识 - 首页-家庭风格 */
    public static final String PAGE_HOME_UI_1 = "home_ui_1";
    /** 页面标识 - 首页-现代风格 */
    public static final String PAGE_HOME_UI_2 = "home_ui_2";
    /** 页面标识 - 详情页 */
    public static final String PAGE_VOD_DETAIL = "vod_detail";
    /** 页面标识 - 详情页-简约风格 */
    public static final String PAGE_DETAIL_SIMPLE = "detail_simple";
    /** 页面标识 - 详情页-极光风格 */
    public static final String PAGE_DETAIL_AURORA = "detail_aurora";
    /** 页面标识 - 详情页（新版本） */
    public static final String PAGE_VOD_DETAIL_NEW = "vod_detail_new";
    /** 页面标识 - 分类页面 */
    public static final String PAGE_VOD_TYPE = "vod_type";
    /** 页面标识 - 搜索页面 */
    public static final String PAGE_SEARCH = "search";
    /** 页面标识 - 历史记录 */
    public static final String PAGE_HISTORY = "history";
    /** 页面标识 - 个人中心 */
    public static final String PAGE_USER = "user";
    /** 页面标识 - 专题页面 */
    public static final String PAGE_TOPIC = "topic";
    /** 页面标识 - 电视直播 */
    public static final String PAGE_TV_LIVE = "tv_live";
    /** 页面标识 - 电视回看 */
    public static final String PAGE_TV_BACK = "tv_back";
    /** 页面标识 - 电视台 */
    public static final String PAGE_TV_STATION = "tv_station";
    /** 页面标识 - 排行榜 */
    public static final String PAGE_RANK = "rank";
    /** 页面标识 - 应用管理 */
    public static final String PAGE_APP_MANAGE = "app_manage";
    /** 页面标识 - 授权页面 */
    public static final String PAGE_EMPOWER = "empower";
    /** 页面标识 - 其他设置 */
    public static final String PAGE_OTHER = "other";
    /** 页面标识 - 清理页面 */
    public static final String PAGE_CLEAR = "clear";
    
    /** 页面标识 - 统一设置（所有二级页面） */
    public static final String PAGE_OTHERS = "others";
    
    /** 页面标识 - 窗口背景 */
    public static final String PAGE_WINDOW = "window";
    
    /** 页面标识 - 启动页 */
    public static final String PAGE_SPLASH = "splash";
    
    /** 页面标识 → 中文名称 */
    private static final Map<String, String> PAGE_NAMES = new HashMap<String, String>() {{
        // Double-brace initialisation builds an anonymous HashMap subclass filled once at class
        // loading; within this class getPageName is its only reader.
        put(PAGE_HOME, "首页");
        put(PAGE_VOD_TYPE, "分类页面");
        put(PAGE_VOD_DETAIL, "详情页");
        put(PAGE_SEARCH, "搜索页面");
        put(PAGE_HISTORY, "历史记录");
        put(PAGE_USER, "个人中心");
        put(PAGE_TOPIC, "专题页面");
        put(PAGE_TV_LIVE, "电视直播");
        put(PAGE_TV_BACK, "电视回看");
        put(PAGE_TV_STATION, "电视台");
        put(PAGE_RANK, "排行榜");
        put(PAGE_APP_MANAGE, "应用管理");
        put(PAGE_EMPOWER, "授权页面");
        put(PAGE_OTHER, "其他设置");
        put(PAGE_CLEAR, "清理页面");
        put(PAGE_OTHERS, "统一设置");
        put(PAGE_HOME_UI_0, "首页-炫彩主题");
        put(PAGE_HOME_UI_1, "首页-家庭主题");
        put(PAGE_HOME_UI_2, "首页-现代主题");
        put(PAGE_DETAIL_SIMPLE, "详情页-简约风格");
        put(PAGE_DETAIL_AURORA, "详情页-极光风格");
        put(PAGE_ALL, "全部页面");
    }};
    
    /** 页面标识 → Activity 类名 */
    private static final Map<String, String> PAGE_ACTIVITY_MAP = new HashMap<String, String>() {{
        // Matched against activity.getClass().getName() in getPageKeyByActivity, so each value
        // must be the exact fully qualified class name; an Activity not listed here gets a null
        // page key and therefore no config page type.
        put(PAGE_HOME, "com.cyrano.tvlauncher.HomeActivity");
        put(PAGE_VOD_TYPE, "com.cyrano.tvlauncher.vod.VodTypeActivity");
        put(PAGE_VOD_DETAIL, "com.cyrano.tvlauncher.vod.VodDetailsActivity");
        put(PAGE_VOD_DETAIL_NEW, "com.cyrano.tvlauncher.vod.VodDetailsActivity");
        put(PAGE_SEARCH, "com.cyrano.tvlauncher.vod.SearchActivity");
        put(PAGE_HISTORY, "com.cyrano.tvlauncher.HistoryActivity");
        put(PAGE_USER, "com.cyrano.tvlauncher.UserActivity");
        put(PAGE_TOPIC, "com.cyrano.tvlauncher.TopicActivity");
        put(PAGE_TV_LIVE, "com.cyrano.tvlauncher.tvlive.TVLivePlayer");
        put(PAGE_TV_BACK, "com.cyrano.tvlauncher.tvback.TVBackActivity");
        put(PAGE_TV_STATION, "com.cyrano.tvlauncher.TvStationActivity");
        put(PAGE_RANK, "com.cyrano.tvlauncher.vod.RankActivity");
        put(PAGE_APP_MANAGE, "com.cyrano.tvlauncher.AppManageActivity");
        put(PAGE_EMPOWER, "com.cyrano.tvlauncher.EmpowerActivity");
        put(PAGE_OTHER, "com.cyrano.tvlauncher.OtherActivity");
        put(PAGE_CLEAR, "com.cyrano.tvlauncher.ClearActivity");
    }};
    
    /** 渐变主题（水墨+极光）的数量（12个） */
    private static final int GRADIENT_COUNT = 12;
    
    /** 瓷白主题的数量（6个） */
    private static final int PORCELAIN_COUNT = 6;
    
    /** 纯色主题的数量（6个） */
    private static final int SOLID_COUNT = 6;
    
    /** 总数量 */
    private static final int TOTAL_COUNT = GRADIENT_COUNT + PORCELAIN_COUNT + SOLID_COUNT;
    
    /**
     * Theme names come from three string arrays addressed by offset: the gradient array serves
     * indices 0-11, porcelain 12-17 and solid 18-23, so each array needs at least GRADIENT_COUNT,
     * PORCELAIN_COUNT and SOLID_COUNT entries respectively.
     */
    private static final int ARRAY_GRADIENT = R.array.background_theme_gradient;
    private static final int ARRAY_PORCELAIN = R.array.background_theme_porcelain;
    private static final int ARRAY_SOLID = R.array.background_theme_solid;
    
    private Context context;
    private SharedPreferences sp;
    /**
     * sp (theme_setting) holds the user's theme choices and the applied versions. cyranoSp holds
     * the background configuration and style settings, and is only read here except for the
     * extracted colours.
     */
    private SharedPreferences cyranoSp;
    private DanmuSettingsManager danmuSettingsMgr;
    
    /**
     * Created lazily in getInstance and then shared by every caller, so all callers read and write
     * through the same preference handles.
     */
    private static BackgroundThemeManager instance;
    
    private BackgroundThemeManager(Context context) {
        // Only the application context is kept, so the singleton holds no reference to the
        // Activity that first asked for it; both preference files are opened once here and held in
        // sp and cyranoSp.
        this.context = context.getApplicationContext();
        this.sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.cyranoSp = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        this.danmuSettingsMgr = new DanmuSettingsManager(context.getApplicationContext());
    }
    
    /**
     * Synchronized so two threads cannot create two instances; the context argument matters only
     * on the first call, and later calls return the existing instance whatever context they pass.
     */
    public static synchronized BackgroundThemeManager getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundThemeManager(context.getApplicationContext());
        }
        return instance;
    }
    
    /**
     * 获取当前主题索引（0~23，默认18）
     */
    public int getCurrentThemeIndex() {
        // Falls back to 18, the first solid theme, both when nothing is stored and when a stored
        // value lies outside 0..23; for example a stored 30 reads back as 18.
        int saved = sp.getInt(KEY_BACKGROUND_THEME_INDEX, 18);
        // 验证索引有效性
        if (saved < 0 || saved >= TOTAL_COUNT) {
            return 18;
        }
        return saved;
    }
    
    /**
     * 设置主题索引（0~23），同步保存
     */
    public void setThemeIndex(int index) {
        // Out-of-range indices are dropped without any error. commit() blocks until the value is
        // written to disk, unlike the apply() used for applied versions.
        if (index >= 0 && index < TOTAL_COUNT) {
            sp.edit().putInt(KEY_BACKGROUND_THEME_INDEX, index).commit();
        }
    }
    
    /**
     * 获取背景资源ID（根据当前主题索引）
     * 
     * @return 背景资源ID
     */
    public int getBackgroundResource() {
        int index = getCurrentThemeIndex();
        return getBackgroundResource(index);
    }
    
    /**
     * 获取指定索引的背景资源ID（0-23）
     * 0-5水墨，6-11极光，12-17瓷白，18-23纯色
     */
    public int getBackgroundResource(int index) {
        // Out-of-range indices become 0, the ink painting, not the 18 default used by
        // getCurrentThemeIndex. Groups are tested in ascending order and each switch works on the
        // offset within its group; for example 14 fails the first two tests and reaches case 14 -
        // 12 = 2, bg_gradient_porcelain_3.
        if (index < 0 || index >= TOTAL_COUNT) {
            index = 0;
        }
        
        // 0-5 水墨画
        if (index < 6) {
            switch (index) {
                case 0: return R.drawable.bg_ink_painting;
                case 1: return R.drawable.bg_gradient_ink_1;
                case 2: return R.drawable.bg_gradient_ink_2;
                case 3: return R.drawable.bg_gradient_ink_3;
                case 4: return R.drawable.bg_gradient_ink_4;
                case 5: return R.drawable.bg_gradient_ink_5;
                default: return R.drawable.bg_ink_painting;
            }
        }
        
        // 6-11 极光
        if (index < 12) {
            switch (index - 6) {
                case 0: return R.drawable.bg_gradient_aurora_1;
                case 1: return R.drawable.bg_gradient_aurora_2;
                case 2: return R.drawable.bg_gradient_aurora_3;
                case 3: return R.drawable.bg_gradient_aurora_4;
                case 4: return R.drawable.bg_gradient_aurora_5;
                case 5: return R.drawable.bg_gradient_aurora_6;
                default: return R.drawable.bg_gradient_aurora_1;
            }
        }
        
        // 12-17 瓷白
        if (index < 18) {
            switch (index - 12) {
                case 0: return R.drawable.bg_gradient_porcelain_1;
                case 1: return R.drawable.bg_gradient_porcelain_2;
                case 2: return R.drawable.bg_gradient_porcelain_3;
                case 3: return R.drawable.bg_gradient_porcelain_4;
                case 4: return R.drawable.bg_gradient_porcelain_5;
                case 5: return R.drawable.bg_gradient_porcelain_6;
                default: return R.drawable.bg_gradient_porcelain_1;
            }
        }
        
        // 18-23 纯色
        switch (index - 18) {
            case 0: return R.drawable.bg_solid_history;
            case 1: return R.drawable.bg_solid_dark;
            case 2: return R.drawable.bg_solid_space_gray;
            case 3: return R.drawable.bg_solid_jade;
            case 4: return R.drawable.bg_solid_violet;
            case 5: return R.drawable.bg_solid_brown;
            default: return R.drawable.bg_solid_history;
        }
    }
    
    /**
     * 获取当前主题名称
     */
    public String getCurrentThemeName(Context context) {
        return getThemeName(context, getCurrentThemeIndex());
    }
    
    public String[] getAllThemeNames(Context context) {
        // Concatenates the three arrays in index order into 24 entries, so position i holds the
        // name getThemeName returns for i. System.arraycopy throws IndexOutOfBoundsException when
        // an array is shorter than its count, and entries beyond the count are dropped.
        String[] gradients = context.getResources().getStringArray(ARRAY_GRADIENT);
        String[] porcelains = context.getResources().getStringArray(ARRAY_PORCELAIN);
        String[] solids = context.getResources().getStringArray(ARRAY_SOLID);
        String[] all = new String[TOTAL_COUNT];
        System.arraycopy(gradients, 0, all, 0, GRADIENT_COUNT);
        System.arraycopy(porcelains, 0, all, GRADIENT_COUNT, PORCELAIN_COUNT);
        System.arraycopy(solids, 0, all, GRADIENT_COUNT + PORCELAIN_COUNT, SOLID_COUNT);
        return all;
    }
    
    public String getModeName() {
        // The split is only at GRADIENT_COUNT, so porcelain themes 12-17 report the solid mode
        // name just like 18-23.
        return isGradientMode() ? "渐变色模式" : "纯色模式";
    }
    
    /**
     * 获取当前主题颜色
     */
    public int getCurrentThemeColor() {
        return 0xFF050505;
    }
    
    /**
     * 根据索引获取主题颜色（0-23）
     */
    public int getThemeColor(int index) {
        // Any index without its own case, including negative values and values above 23, returns
        // the default 0xFF1E3A5F.
        switch (index) {
            case 0: return 0xFF2C3E50;
            case 2: return 0xFF4A3728;
            case 3: return 0xFF3D2B4F;
            case 4: return 0xFF2F4538;
            case 5: return 0xFF2C3E50;
            case 6: return 0xFF1A1A2E;
            case 7: return 0xFF16213E;
            case 8: return 0xFF2D1B4E;
            case 9: return 0xFF1B3A3A;
            case 10: return 0xFF3D1B3D;
            case 11: return 0xFF4A1A1A;
            case 13: return 0xFF2B4A6F;
            case 14: return 0xFF1A2B4A;
            case 15: return 0xFF3A5A7A;
            case 16: return 0xFF4A2A2A;
            case 17: return 0xFF2A3A4A;
            case 19: return 0xFF1A1A1A;
            case 20: return 0xFF2D2D2D;
            case 21: return 0xFF1E3D3D;
            case 22: return 0xFF2E1A3D;
            case 23: return 0xFF3D2A1A;
            default: return 0xFF1E3A5F;
        }
    }
    
    /**
     * 获取窗口颜色字符串
     */
    public String getWindowColorByThemeIndex(int index) {
        // 水墨
        if (index < 6) return "#0D0D0D";
        // 极光
        if (index < 12) return "#0D0A1A";
        // 瓷白
        if (index < 18) return "#0A1525";
        // 纯色
        switch (index - 18) {
            // Groups are tested by upper bound only, so a negative index gets the ink colour; an
            // index of 24 or more reaches this switch with an offset of 6 or more and gets the
            // default #0A0A0A.
            case 0: return "#0D1A2A";
            case 2: return "#1A1F2E";
            case 3: return "#0D1A25";
            case 4: return "#1A1525";
            case 5: return "#1A0F0A";
            default: return "#0A0A0A";
        }
    }
    
    /** 是否为渐变模式 */
    public boolean isGradientMode() { return getCurrentThemeIndex() < GRADIENT_COUNT; }
    /** 是否为纯色模式 */
    public boolean isSolidMode() { return getCurrentThemeIndex() >= GRADIENT_COUNT; }
    
    /**
     * 获取首页样式名称数组
     */
    public String[] getHomeStyleNames(Context context) {
        // The stored Interface_Style value decides which entry gets the current suffix; 0, 1 and 2
        // mark the entries in order, and any other stored value leaves all three unmarked.
        int current = getCurrentHomeStyle(context);
        return new String[]{
            "炫彩主题" + (current == 0 ? " (当前)" : ""),
            "家庭主题" + (current == 1 ? " (当前)" : ""),
            "现代主题" + (current == 2 ? " (当前)" : "")
        };
    }
    
    /**
     * 获取首页样式选项
     */
    public String[] getHomeStyleOptions(Context context) {
        getCurrentHomeStyle(context);
        // The keys line up by position with getHomeStyleNames, so entry i is the page key for
        // style i, the same mapping getHomePageKey uses for 0-2.
        return new String[]{PAGE_HOME_UI_0, PAGE_HOME_UI_1, PAGE_HOME_UI_2};
    }
    
    /**
     * 获取详情页样式名称数组
     */
    public String[] getDetailStyleNames(Context context) {
        String current = getCurrentDetailStyle(context);
        // The first entry is marked when the stored style is 现代风格 or 极光, and also when nothing is
        // stored because getCurrentDetailStyle defaults to 现代风格. Only 沉浸式 marks the second, and
        // any other stored value marks neither.
        return new String[]{
            "现代风格" + ("现代风格".equals(current) || "极光".equals(current) ? " (当前)" : ""),
            "沉浸式" + ("沉浸式".equals(current) ? " (当前)" : "")
        };
    }
    
    /**
     * 获取详情页样式选项
     */
    public String[] getDetailStyleOptions() {
        return new String[]{PAGE_DETAIL_SIMPLE, PAGE_DETAIL_AURORA};
    }
    
    /**
     * 获取当前首页样式
     */
    private int getCurrentHomeStyle(Context context) {
        // Opens the same preferences file as cyranoSp, but through the caller's context; 0 is
        // returned when no style has been stored.
        SharedPreferences sp = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        return sp.getInt("Interface_Style", 0);
    }
    
    /**
     * 获取当前详情页样式
     */
    private String getCurrentDetailStyle(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        return sp.getString("detail_page_style", "现代风格"); // 默认现代风格
    }
    
    /**
     * 获取当前背景配置的版本标识
     * 用于判断后台配置是否有变化
     * @param pageType 页面类型
     * @return 版本标识字符串，无配置时为"0"
     */
    public String getCurrentBgConfigVersion(String pageType) {
        // The splash page reads keys under splash_bg_, every other type under page_<type>_bg_; for
        // example type detail reads page_detail_bg_mode. These keys live in cyranoSp, not in
        // theme_setting.
        String prefix;
        if ("splash".equals(pageType)) {
            prefix = "splash_bg_";
        } else {
            prefix = "page_" + pageType + "_bg_";
        }
        
        // 使用背景模式+纯色+渐变+图片URL+视频URL作为版本标识
        String mode = cyranoSp.getString(prefix + "mode", "");
        String solidColor = cyranoSp.getString(prefix + "solid_color", "");
        String gradientStart = cyranoSp.getString(prefix + "gradient_start", "");
        String gradientEnd = cyranoSp.getString(prefix + "gradient_end", "");
        String imageUrl = cyranoSp.getString(prefix + "image_url", "");
        String videoUrl = cyranoSp.getString(prefix + "video_url", "");
        
        // The version is "0" only when mode, solid colour, gradient start, image URL and video URL
        // are all empty; gradient_end is not part of this test, so an end colour stored on its own
        // still yields "0".
        if ((mode == null || mode.isEmpty()) && 
            (solidColor == null || solidColor.isEmpty()) &&
            (gradientStart == null || gradientStart.isEmpty()) &&
            (imageUrl == null || imageUrl.isEmpty()) &&
            (videoUrl == null || videoUrl.isEmpty())) {
            return "0";
        }
        
        // Otherwise all six values are joined with '|', empty ones included. For example mode
        // solid with colour #112233 and nothing else gives solid|#112233||||, and changing any one
        // field changes the string that hasBgConfigChanged compares.
        return mode + "|" + solidColor + "|" + gradientStart + "|" + gradientEnd + "|" + imageUrl + "|" + videoUrl;
    }
    
    /**
     * 获取已应用的配置版本号
     */
    public String getAppliedBgConfigVersion(String pageKey) {
        // Applied versions are stored per page key in theme_setting, while the configuration they
        // describe lives in the "cyrano" preferences.
        String key = KEY_BG_CONFIG_APPLIED_PREFIX + pageKey;
        // An empty string means nothing has been recorded for this page key yet, and
        // hasBgConfigChanged treats that as a first application.
        return sp.getString(key, "");
    }
    
    /**
     * 设置已应用的配置版本号
     */
    public void setAppliedBgConfigVersion(String pageKey, String version) {
        String key = KEY_BG_CONFIG_APPLIED_PREFIX + pageKey;
        // apply() updates the in-memory value at once and writes to disk later, so the next
        // getAppliedBgConfigVersion call already sees the new version.
        sp.edit().putString(key, version).apply();
    }
    
    // ==================== 页面背景系统（主题索引+自定义设置） ====================
    
    /**
     * 获取页面背景主题索引（未设置时为-1）
     */
    public int getPageThemeIndex(String pageKey) {
        String key = KEY_PAGE_PREFIX + pageKey;
        int index = sp.getInt(key, -1);
        // A missing key, a stored -1 and any stored value below -1 or above 23 are all reported as
        // -1, so callers only ever see -1 or a valid theme index.
        if (index < -1 || index >= TOTAL_COUNT) {
            index = -1;
        }
        Logger.d("[BG_MGR]getPageThemeIndex: pageKey=" + pageKey + ", key=" + key + ", index=" + index);
        return index;
    }
    
    /**
     * 设置页面背景主题
     */
    public void setPageThemeIndex(String pageKey, int index) {
        // Only 0-23 is accepted. Resetting a page to no choice goes through
        // clearUserCustomSetting, which removes the key instead of writing -1.
        if (index >= 0 && index < TOTAL_COUNT) {
            String key = KEY_PAGE_PREFIX + pageKey;
            sp.edit().putInt(key, index).commit();
            Logger.d("[BG_MGR]设置页面主题: pageKey=" + pageKey + ", themeIndex=" + index);
        }
    }
    
    /**
     * 清除用户自定义设置，回归后台配置
     */
    public void clearUserCustomSetting(String pageKey) {
        String key = KEY_PAGE_PREFIX + pageKey;
        // Once the key is removed, getPageThemeIndex returns -1 for this page, so the apply
        // methods fall through to the backend config or the default drawable.
        sp.edit().remove(key).apply();
        Logger.d("[BG_MGR]清除用户自定义设置: pageKey=" + pageKey);
    }
    
    /**
     * 获取页面主题索引，未设置时返回默认值
     */
    public int getPageThemeIndex(String pageKey, int defaultValue) {
        int index = getPageThemeIndex(pageKey);
        // Zero is a valid theme, so only the negative no-choice result is replaced by
        // defaultValue.
        return index >= 0 ? index : defaultValue;
    }
    
    
    /**
     * 获取页面背景资源ID（根据主题索引）
     */
    public int getPageBackgroundResource(String pageKey) {
        int themeIdx = getPageThemeIndex(pageKey);
        // With no user choice for the page, this returns the app drawable bg, not the global theme
        // from getCurrentThemeIndex.
        if (themeIdx < 0) {
            return R.drawable.bg;
        }
        return getBackgroundResource(themeIdx);
    }
    
    /**
     * 将所有页面的主题索引设置为同一值
     */
    public void setAllPagesThemeIndex(int index) {
        // Every key goes into one editor and one commit, so the pages get the new index together.
        // The set covers the individual page keys, vod_detail_new, the three home style keys, the
        // two detail style keys and splash. It does not include PAGE_ALL or the TV, app
        // management, other and clear pages.
        if (index >= 0 && index < TOTAL_COUNT) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(KEY_PAGE_PREFIX + PAGE_HOME, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_VOD_TYPE, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_VOD_DETAIL, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_VOD_DETAIL_NEW, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_SEARCH, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_HISTORY, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_USER, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_TOPIC, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_RANK, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_EMPOWER, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_OTHERS, index);
            // 首页样式
            editor.putInt(KEY_PAGE_PREFIX + PAGE_HOME_UI_0, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_HOME_UI_1, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_HOME_UI_2, index);
            // 详情页样式
            editor.putInt(KEY_PAGE_PREFIX + PAGE_DETAIL_SIMPLE, index);
            editor.putInt(KEY_PAGE_PREFIX + PAGE_DETAIL_AURORA, index);
            // 启动页统一背景
            editor.putInt(KEY_PAGE_PREFIX + "splash", index);
            editor.commit();  // 使用 commit() 确保同步写入
            Logger.d("[BG_MGR]统一设置所有页面背景为索引: " + index);
        }
    }
    
    /**
     * 获取所有需要单独设置背景的页面键名
     */
    public String[] getAllIndividualPageKeys() {
        // Ten keys. Unlike getAllPageKeys, this list contains PAGE_OTHERS but neither PAGE_ALL nor
        // splash.
        return new String[]{
            PAGE_HOME,
            PAGE_VOD_DETAIL,
            PAGE_VOD_TYPE,
            PAGE_SEARCH,
            PAGE_HISTORY,
            PAGE_USER,
            PAGE_TOPIC,
            PAGE_RANK,
            PAGE_EMPOWER,
            PAGE_OTHERS
        };
    }
    
    /**
     * 获取所有页面键名（包括"全部"和启动页）
     */
    public String[] getAllPageKeys() {
        // Eleven keys: PAGE_ALL and splash, followed by nine page keys. PAGE_OTHERS is not among
        // them.
        return new String[]{
            PAGE_ALL,
            "splash",
            PAGE_HOME,
            PAGE_VOD_DETAIL,
            PAGE_VOD_TYPE,
            PAGE_SEARCH,
            PAGE_HISTORY,
            PAGE_USER,
            PAGE_TOPIC,
            PAGE_RANK,
            PAGE_EMPOWER
        };
    }
    
    /**
     * 根据页面键获取页面名称
     */
    public String getPageName(String pageKey) {
        String name = PAGE_NAMES.get(pageKey);
        // Keys without a display name, such as splash, window or vod_detail_new, come back
        // unchanged.
        return name != null ? name : pageKey;
    }
    
    /**
     * 获取页面的主题索引名称
     */
    public String getPageThemeName(Context context, String pageKey) {
        // A page without its own index shows the name of theme 18, the same default the global
        // index uses.
        int idx = getPageThemeIndex(pageKey, 18);
        return getThemeName(context, idx);
    }
    
    /**
     * 根据主题索引获取名称
     */
    public String getThemeName(Context context, int index) {
        // Indices outside 0..23 are named as theme 0. Within range the index is split by offset;
        // for example 20 is not below 12 or 18, so it returns solidNames[20 - 12 - 6], that is
        // solidNames[2].
        String[] gradientNames = context.getResources().getStringArray(ARRAY_GRADIENT);
        String[] porcelainNames = context.getResources().getStringArray(ARRAY_PORCELAIN);
        String[] solidNames = context.getResources().getStringArray(ARRAY_SOLID);
        if (index < 0 || index >= TOTAL_COUNT) index = 0;
        if (index < GRADIENT_COUNT) return gradientNames[index];
        if (index < GRADIENT_COUNT + PORCELAIN_COUNT) return porcelainNames[index - GRADIENT_COUNT];
        return solidNames[index - GRADIENT_COUNT - PORCELAIN_COUNT];
    }
    
    // ==================== Activity 动态背景应用 ====================
    
    /**
     * 通过 Activity 类名获取页面标识
     */
    public String getPageKeyByActivity(String activityClassName) {
        // Linear search over the map values that returns the key of the first entry whose class
        // name equals the argument, or null when none matches.
        for (Map.Entry<String, String> entry : PAGE_ACTIVITY_MAP.entrySet()) {
            if (entry.getValue().equals(activityClassName)) {
                return entry.getKey();
            }
        }
        return null;
    }
    
    /**
     * 为指定 Activity 应用背景
     * 后台有配置时：允许自定义且用户有设置则用用户设置，否则用后台配置；
     * 后台无配置时：用户设置 > App默认背景
     * 当后台版本号变化时，清除用户自定义设置并使用新配置
     * @param activity 当前 Activity
     */
    public void applyBackground(Activity activity) {
        // The page key is taken from the Activity's runtime class, so a class not listed in
        // PAGE_ACTIVITY_MAP gets a null key and a null config type, and no backend config is
        // applied for it.
        if (activity == null) return;
        
        String pageKey = getPageKeyByActivity(activity.getClass().getName());
        // 获取对应的配置页面类型
        String configPageType = getConfigPageType(pageKey);
        // The background goes on the android.R.id.content view, the parent of the layout set with
        // setContentView, so an opaque background in that layout covers it.
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView == null) return;
        
        // 检查后台配置是否有变化
        boolean hasBgConfigChanged = hasBgConfigChanged(pageKey, configPageType);
        if (hasBgConfigChanged) {
            Logger.d("[BG_MGR]" + configPageType + "页面-后台配置有变化，清除用户自定义并使用新配置");
            // 清除用户自定义设置，使用后台新配置
            clearUserCustomSetting(pageKey);
            // 保存新配置到已应用版本号
            String newVersion = getCurrentBgConfigVersion(configPageType);
            // The version is recorded before applying, so a configuration that cannot be applied
            // clears the user index only once.
            setAppliedBgConfigVersion(pageKey, newVersion);
            // 使用后台新配置
            if (configPageType != null && applyPageBackgroundFromConfig(activity, rootView, configPageType)) {
                Logger.d("[BG_MGR]使用后台新配置成功，版本: " + newVersion);
                return;
            }
        }
        
        // 1. 检查后台配置
        if (configPageType != null) {
            // Step 1 runs only for pages with a config type. When the config exists and editing is
            // allowed, a user index takes priority; otherwise the config is applied and its
            // version recorded. If applying returns false, for example because the mode is default
            // or the image URL is empty, control falls through to step 2.
            String bgConfigVersion = getCurrentBgConfigVersion(configPageType);
            // 如果后台配置存在，优先使用
            if (!"0".equals(bgConfigVersion)) {
                // 检查用户是否允许自定义修改
                boolean allowUserCustom = isBgUserEditable(configPageType);
                
                if (allowUserCustom) {
                    // 用户允许自定义，使用用户设置
                    int userThemeIndex = getPageThemeIndex(pageKey);
                    if (userThemeIndex >= 0) {
                        Logger.d("[BG_MGR]" + configPageType + "页面-后台允许用户自定义，使用用户设置，索引: " + userThemeIndex);
                        rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
                        return;
                    }
                }
                
                // 用户不允许自定义或用户无自定义设置，使用后台配置
                Logger.d("[BG_MGR]" + configPageType + "页面-使用后台配置（用户自定义权限: " + allowUserCustom + "）");
                if (applyPageBackgroundFromConfig(activity, rootView, configPageType)) {
                    // 保存当前后台配置版本号
                    String currentVersion = getCurrentBgConfigVersion(configPageType);
                    setAppliedBgConfigVersion(pageKey, currentVersion);
                    return;
                }
        }}
        
        // 2. 后台没有配置，使用用户自定义设置
        int userThemeIndex = getPageThemeIndex(pageKey);
        if (userThemeIndex >= 0) {
            Logger.d("[BG_MGR]" + configPageType + "页面-后台无配置，使用用户自定义设置，索引: " + userThemeIndex);
            rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
            return;
        }
        
        // 3. 用户也没有设置，使用App默认背景
        Logger.d("[BG_MGR]" + configPageType + "页面-使用App默认背景bg.png");
        rootView.setBackgroundResource(R.drawable.bg);
    }
    
    /**
     * 立即应用背景到指定页面（不依赖 View post）
     * @param activity 当前 Activity
     * @param pageKey 页面标识
     */
    public void applyBackgroundToPage(Activity activity, String pageKey) {
        // Skips the backend config and version tracking entirely and draws only the user theme for
        // pageKey, or R.drawable.bg when none is set.
        if (activity == null || pageKey == null) return;
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView != null) {
            rootView.setBackgroundResource(getPageBackgroundResource(pageKey));
        }
    }
    
    /**
     * 检查页面是否为已移除背景设置的页面
     */
    private boolean isRemovedPage(String pageKey) {
        return PAGE_TV_LIVE.equals(pageKey) ||
               PAGE_TV_BACK.equals(pageKey) ||
               PAGE_TV_STATION.equals(pageKey) ||
               PAGE_APP_MANAGE.equals(pageKey) ||
               PAGE_OTHER.equals(pageKey) ||
               PAGE_CLEAR.equals(pageKey);
    }
    
    /**
     * 检查页面是否为首页相关页面
     */
    private boolean isHomeUiPage(String pageKey) {
        return PAGE_HOME_UI_0.equals(pageKey) ||
               PAGE_HOME_UI_1.equals(pageKey) ||
               PAGE_HOME_UI_2.equals(pageKey);
    }
    
    /**
     * 检查页面是否为其他页面
     */
    private boolean isOtherPages(String pageKey) {
        return PAGE_TV_LIVE.equals(pageKey) ||
               PAGE_TV_BACK.equals(pageKey) ||
               PAGE_TV_STATION.equals(pageKey) ||
               PAGE_APP_MANAGE.equals(pageKey) ||
               PAGE_OTHER.equals(pageKey) ||
               PAGE_CLEAR.equals(pageKey);
    }
    
    /**
     * 检查页面是否为详情页
     */
    private boolean isDetailPage(String pageKey) {
        return PAGE_VOD_DETAIL.equals(pageKey) ||
               PAGE_VOD_DETAIL_NEW.equals(pageKey) ||
               PAGE_DETAIL_SIMPLE.equals(pageKey) ||
               PAGE_DETAIL_AURORA.equals(pageKey);
    }
    
    /**
     * 获取配置页面类型
     * 将页面标识映射到后台配置中的页面类型
     */
    private String getConfigPageType(String pageKey) {
        // Several page keys share one backend type: the home style variants all read page_home_bg_
        // and the detail variants page_detail_bg_. Pages not listed here, including history, user
        // and topic, return null and so get no backend config in applyBackground.
        if (pageKey == null) return null;
        switch (pageKey) {
            case PAGE_HOME:
            case PAGE_HOME_UI_0:
            case PAGE_HOME_UI_1:
            case PAGE_HOME_UI_2:
                return "home";
            case PAGE_VOD_DETAIL_NEW:
            case PAGE_VOD_DETAIL:
            case PAGE_DETAIL_AURORA:
            case PAGE_DETAIL_SIMPLE:
                return "detail";
            case PAGE_SEARCH:
                return "search";
            case PAGE_VOD_TYPE:
                return "category";
            case PAGE_RANK:
                return "rank";
            default:
                return null;
        }
    }
    
    
    /**
     * 为指定 Activity 应用背景（延迟版本，确保 DecorView 已初始化）
     * @param activity 当前 Activity
     */
    public void applyBackgroundDelayed(Activity activity) {
        if (activity == null) return;
        // post() queues applyBackground on the UI thread's message queue, so it runs after the
        // current work finishes, when the window's content view is in place.
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                applyBackground(activity);
            }
        });
    }
    
    // ==================== 首页和详情页样式联动 ====================
    
    /**
     * 根据首页样式设置获取页面标识
     * @param styleIndex 首页样式索引（0=炫彩, 1=家庭, 其他=现代）
     * @return 页面标识
     */
    public String getHomePageKey(int styleIndex) {
        // Style 2 and every other value, including negatives, map to the modern style key.
        switch (styleIndex) {
            case 0:
                return PAGE_HOME_UI_0;
            case 1:
                return PAGE_HOME_UI_1;
            case 2:
            default:
                return PAGE_HOME_UI_2;
        }
    }
    
    /**
     * 根据详情页样式设置获取页面标识
     * @param style 详情页样式（"简约"对应简约风格，其余为极光风格）
     * @return 页面标识
     */
    public String getDetailPageKey(String style) {
        // Only the exact string 简约 selects the simple key; null and any other value give the
        // aurora key.
        if ("简约".equals(style)) {
            return PAGE_DETAIL_SIMPLE;
        }
        return PAGE_DETAIL_AURORA;  // 默认极光风格
    }
    
    /**
     * 为首页应用背景（根据样式设置独立背景）
     * 家庭主题使用自己的背景加载系统，不使用通用后台配置
     * @param activity HomeActivity
     * @param styleIndex 首页样式索引（0=炫彩, 1=家庭, 2=现代）
     */
    public void applyHomeBackground(Activity activity, int styleIndex) {
        if (activity == null) return;
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView == null) return;

        // Style 1 returns before any lookup, so the content view's background is left exactly as
        // it was for that style.
        if (styleIndex == 1) {
            Logger.d("[BG_MGR]家庭主题使用自己的背景系统，跳过后台配置");
            return;
        }

        // Version tracking, clearing and the user index all use the fixed key home whatever the
        // style, so the three home styles share one user choice. Only the final default step reads
        // the style-specific key.
        String homePageKey = getHomePageKey(styleIndex);
        boolean hasBgConfigChanged = hasBgConfigChanged("home", "home");
        if (hasBgConfigChanged) {
            Logger.d("[BG_MGR]首页-后台配置有变化，清除用户自定义并使用新配置");
            clearUserCustomSetting("home");
            String newVersion = getCurrentBgConfigVersion("home");
            setAppliedBgConfigVersion("home", newVersion);
            if (applyPageBackgroundFromConfig(activity, rootView, "home")) {
                Logger.d("[BG_MGR]使用后台新配置成功，版本: " + newVersion);
                return;
            }
        }

        String bgConfigVersion = getCurrentBgConfigVersion("home");
        if (!"0".equals(bgConfigVersion)) {
            boolean allowUserCustom = isBgUserEditable("home");
            if (allowUserCustom) {
                int userThemeIndex = getPageThemeIndex("home");
                if (userThemeIndex >= 0) {
                    Logger.d("[BG_MGR]首页-后台允许用户自定义，使用用户设置，索引: " + userThemeIndex);
                    rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
                    return;
                }
            }
            Logger.d("[BG_MGR]首页-使用后台配置（用户自定义权限: " + allowUserCustom + "）");
            if (applyPageBackgroundFromConfig(activity, rootView, "home")) {
                setAppliedBgConfigVersion("home", getCurrentBgConfigVersion("home"));
                return;
            }
        }

        int userThemeIndex = getPageThemeIndex("home");
        if (userThemeIndex >= 0) {
            Logger.d("[BG_MGR]首页-后台无配置，使用用户自定义设置，索引: " + userThemeIndex);
            rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
            return;
        }

        Logger.d("[BG_MGR]首页-使用App默认背景");
        // Reached only when the shared home index is unset. If this style's own key holds an
        // index, for example one written by setAllPagesThemeIndex, that theme is drawn; otherwise
        // R.drawable.bg is drawn.
        rootView.setBackgroundResource(getPageBackgroundResource(homePageKey));
    }

    /**
     * 为详情页应用背景（根据样式设置独立背景）
     * @param activity VodDetailsActivity
     * @param style 详情页样式
     */
    public void applyDetailBackground(Activity activity, String style) {
        if (activity == null) return;
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (rootView == null) return;
        
        String detailPageKey = getDetailPageKey(style);
        
        // 检查后台配置是否有变化
        boolean hasBgConfigChanged = hasBgConfigChanged("vod_detail", "detail");
        if (hasBgConfigChanged) {
            Logger.d("[BG_MGR]详情页-后台配置有变化，清除用户自定义并使用新配置");
            // 清除用户自定义设置，使用后台新配置
            clearUserCustomSetting("vod_detail");
            // 保存新配置到已应用版本号
            String newVersion = getCurrentBgConfigVersion("detail");
            setAppliedBgConfigVersion("vod_detail", newVersion);
            // 使用后台新配置
            if (applyPageBackgroundFromConfig(activity, rootView, "detail")) {
                Logger.d("[BG_MGR]使用后台新配置成功，版本: " + newVersion);
                return;
            }
        }
        
        // 1. 检查后台配置
        String bgConfigVersion = getCurrentBgConfigVersion("detail");
        if (!"0".equals(bgConfigVersion)) {
            // 检查用户是否允许自定义修改
            boolean allowUserCustom = isBgUserEditable("detail");
            
            if (allowUserCustom) {
                // 用户允许自定义，使用用户设置
                int userThemeIndex = getPageThemeIndex("vod_detail");
                if (userThemeIndex >= 0) {
                    Logger.d("[BG_MGR]详情页-后台允许用户自定义，使用用户设置，索引: " + userThemeIndex);
                    rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
                    return;
                }
            }
            
            // 用户不允许自定义或用户无自定义设置，使用后台配置
            Logger.d("[BG_MGR]详情页-使用后台配置（用户自定义权限: " + allowUserCustom + "）");
            if (applyPageBackgroundFromConfig(activity, rootView, "detail")) {
                setAppliedBgConfigVersion("vod_detail", getCurrentBgConfigVersion("detail"));
                return;
            }
        }
        
        // 2. 后台没有配置，使用用户自定义设置
        int userThemeIndex = getPageThemeIndex("vod_detail");
        if (userThemeIndex >= 0) {
            Logger.d("[BG_MGR]详情页-后台无配置，使用用户自定义设置，索引: " + userThemeIndex);
            rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
            return;
        }
        
        // 3. 用户也没有设置，使用App默认背景
        Logger.d("[BG_MGR]详情页-使用App默认背景");
        rootView.setBackgroundResource(getPageBackgroundResource(detailPageKey));
    }
    
    // ==================== 背景配置支持 ====================
    
    /**
     * 根据后台配置应用页面背景
     *
     * @param activity Activity实例
     * @param rootView 根视图
     * @param configPageKey 配置页面类型
     */
    public boolean applyPageBackgroundFromConfig(Activity activity, View rootView, String configPageKey) {
        // Returns false for null arguments and for a default or empty mode, and callers treat
        // false as the signal to fall back to the user index or a default drawable.
        if (activity == null || rootView == null || configPageKey == null) {
            return false;
        }

        String prefix;
        if ("splash".equals(configPageKey)) {
            prefix = "splash_bg_";
        } else {
            prefix = "page_" + configPageKey + "_bg_";
        }
        // A missing mode reads as default, so a page with no configuration returns false before
        // anything is drawn.
        String mode = cyranoSp.getString(prefix + "mode", "default");

        if ("default".equals(mode) || mode.isEmpty()) {
            return false;
        }

        Logger.d("[BG_MGR]应用 " + configPageKey + " 页面背景，模式: " + mode);

        // For splash, every recognised mode returns true, because the splash helpers either use
        // built-in fallback colours or draw R.drawable.splash themselves when their data is
        // missing; an unknown mode still returns false.
        if ("splash".equals(configPageKey)) {
            if ("video".equals(mode) || "vedio".equals(mode)) {
                applySplashVideoBackground(activity, rootView);
                return true;
            } else if ("image".equals(mode)) {
                applySplashImageBackground(activity, rootView);
                return true;
            } else if ("gradient".equals(mode)) {
                applySplashGradientBackground(rootView);
                return true;
            } else if ("solid".equals(mode)) {
                applySplashSolidBackground(rootView);
                return true;
            }
            return false;
        }

        // Page modes return whatever their helper returns, so a missing URL or colour makes the
        // whole call false. Both the video and vedio spellings select the video helper.
        if ("video".equals(mode) || "vedio".equals(mode)) {
            return applyPageVideoBackground(activity, prefix);
        } else if ("image".equals(mode)) {
            return applyPageImageBackground(activity, rootView, configPageKey, prefix);
        } else if ("gradient".equals(mode)) {
            return applyPageGradientBackground(rootView, prefix);
        } else if ("solid".equals(mode)) {
            return applyPageSolidBackground(rootView, prefix);
        }
        return false;
    }
    
    /**
     * 应用页面视频背景
     */
    private boolean applyPageVideoBackground(Activity activity, String configPrefix) {
        // The configured video is shown in SMALL_WINDOW mode whatever display mode the config
        // object held, and an empty video_url makes the call return false before anything is
        // touched.
        String videoUrl = cyranoSp.getString(configPrefix + "video_url", "");

        if (videoUrl.isEmpty()) {
            return false;
        }

        Logger.d("[BG_MGR]应用视频背景: " + videoUrl);

        VideoBackgroundManager.VideoConfig videoConfig =
                VideoBackgroundManager.VideoConfig.fromPreferences(cyranoSp, configPrefix);
        videoConfig.displayMode = VideoBackgroundManager.DisplayMode.SMALL_WINDOW;

        Logger.d("[BG_MGR]视频配置 - 静音:" + videoConfig.muted + " 循环:" + videoConfig.loop +
                " 填充:" + videoConfig.scale + " 速度:" + videoConfig.speed +
                " 模式:" + videoConfig.displayMode);

        if (videoConfig.displayMode == VideoBackgroundManager.DisplayMode.SMALL_WINDOW) {
            View contentView = activity.getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            if (contentView != null) {
                // getPageBackgroundResource(null) reads the key page_bg_null; unless an index was
                // stored under that key, this sets R.drawable.bg.
                contentView.setBackgroundResource(getPageBackgroundResource(null));
            }
        }

        VideoBackgroundManager.getInstance().applyVideoBackground(activity, videoUrl, videoConfig);
        return true;
    }
    
    /**
     * 应用页面图片背景（可选智能提取主色并生成边缘渐隐背景）
     */
    private boolean applyPageImageBackground(Activity activity, View rootView,
                                             final String pageType, final String configPrefix) {
        // Returns true as soon as loading starts. A later download or drawing failure is only
        // logged and leaves whatever background is already set.
        final String imageUrl = cyranoSp.getString(configPrefix + "image_url", "");

        if (imageUrl.isEmpty()) {
            return false;
        }

        // auto_color is stored as an int, and only the value 1 turns on colour extraction.
        boolean useSmartColor = cyranoSp.getInt(configPrefix + "auto_color", 0) == 1;
        if (useSmartColor) {
            loadPageImageWithSmartColor(activity, rootView, pageType, configPrefix, imageUrl);
        } else {
            loadPageNormalImage(activity, rootView, configPrefix, imageUrl);
        }
        return true;
    }
    
    /**
     * 应用页面渐变色背景
     */
    private boolean applyPageGradientBackground(View rootView, String configPrefix) {
        String gradientStart = cyranoSp.getString(configPrefix + "gradient_start", "");
        String gradientEnd = cyranoSp.getString(configPrefix + "gradient_end", "");
        int gradientAngle = cyranoSp.getInt(configPrefix + "gradient_angle", 135);

        // Both colours are required. A value that fails to parse becomes 0xFF444444 through
        // parseColor, so a malformed colour still draws and the method still returns true.
        if (gradientStart.isEmpty() || gradientEnd.isEmpty()) {
            return false;
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        int startColor = parseColor(gradientStart);
        int endColor = parseColor(gradientEnd);
        gradientDrawable.setColors(new int[]{startColor, endColor});

        // gradient_angle defaults to 135 and selects one of five orientations: 0 left to right, 90
        // top to bottom, 180 right to left, 270 bottom to top, and 135 or any other value top-left
        // to bottom-right.
        switch (gradientAngle) {
            case 0:
                gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                break;
            case 90:
                gradientDrawable.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
                break;
            case 180:
                gradientDrawable.setOrientation(GradientDrawable.Orientation.RIGHT_LEFT);
                break;
            case 270:
                gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
                break;
            case 135:
            default:
                gradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
                break;
        }
        rootView.setBackground(gradientDrawable);
        return true;
    }
    
    /**
     * 应用页面纯色背景
     */
    private boolean applyPageSolidBackground(View rootView, String configPrefix) {
        String solidColor = cyranoSp.getString(configPrefix + "solid_color", "");

        if (solidColor.isEmpty()) {
            return false;
        }

        GradientDrawable colorDrawable = new GradientDrawable();
        // The colour may be given with or without a leading '#'; parseColor adds one when it is
        // missing, so 0D1A2A is read as #0D1A2A.
        int color = parseColor(solidColor);
        colorDrawable.setColor(color);
        rootView.setBackground(colorDrawable);
        return true;
    }
    
    /**
     * 页面智能模式：提取主色，按布局区域放置图片并用主色渐隐边缘
     */
    private void loadPageImageWithSmartColor(final Activity activity, final View rootView, final String pageType,
                                             final String configPrefix, final String imageUrl) {
        // 先用上次保存的主色占位
        int savedColor = cyranoSp.getInt(configPrefix + "main_color", 0);
        // The colour saved by the previous extraction for this prefix is shown while the image
        // loads; 0 means nothing was saved, and the current background stays.
        if (savedColor != 0) {
            rootView.setBackgroundColor(savedColor);
        }

        // All layout values are in pixels of the 1920x1080 composite, not of the screen. With the
        // defaults, the picture area spans x 840..1880 and y 0..800.
        final int leftAreaWidth = cyranoSp.getInt(configPrefix + "layout_left_width", 840);
        final int topMargin = cyranoSp.getInt(configPrefix + "layout_top_margin", 0);
        final int bottomMargin = cyranoSp.getInt(configPrefix + "layout_bottom_margin", 280);
        final int rightMargin = cyranoSp.getInt(configPrefix + "layout_right_margin", 40);
        final int fadeSize = cyranoSp.getInt(configPrefix + "fade_size", 350);
        final int cornerSize = cyranoSp.getInt(configPrefix + "corner_size", 175);
        final int fadeOpacityStart = cyranoSp.getInt(configPrefix + "fade_opacity_start", 180);
        final int fadeOpacityMid = cyranoSp.getInt(configPrefix + "fade_opacity_mid", 90);
        final int fadeOpacityEnd = cyranoSp.getInt(configPrefix + "fade_opacity_end", 30);

        // The callback reads only these final locals, so the whole configuration is captured
        // before the request starts, and later preference changes do not affect this load.
        BackgroundResourceCache.getInstance(activity).getImageResource(imageUrl, new BackgroundResourceCache.ImageResourceCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                Logger.d("[BG_MGR]" + pageType + " 页面图片" + (fromCache ? "从缓存加载" : "下载完成") + ": " + imageUrl);
                try {
                    // The extracted colour both fills the composite and is saved as the next
                    // placeholder. extractMainColorWithPalette reads its tuning from splash_bg_
                    // keys, even for page images.
                    int mainColor = extractMainColorWithPalette(bitmap);
                    cyranoSp.edit().putInt(configPrefix + "main_color", mainColor).apply();

                    final Bitmap borderlessBitmap = createBorderlessBackgroundUnified(bitmap, mainColor,
                            leftAreaWidth, topMargin, bottomMargin, rightMargin, fadeSize, cornerSize,
                            fadeOpacityStart, fadeOpacityMid, fadeOpacityEnd);

                    // runOnUiThread runs the swap at once when already on the UI thread and posts
                    // it otherwise, because a View's background may only be changed from that
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BitmapDrawable bitmapDrawable =
                                    new BitmapDrawable(activity.getResources(), borderlessBitmap);
                            rootView.setBackground(bitmapDrawable);
                        }
                    });
                } catch (Throwable e) {
                    // Catching Throwable also covers OutOfMemoryError from allocating the
                    // 1920x1080 ARGB composite, about 8 MB (1920 * 1080 * 4 bytes); the
                    // placeholder colour, if any, stays.
                    Logger.e("[BG_MGR]" + pageType + " 页面智能取色失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                Logger.e("[BG_MGR]" + pageType + " 页面图片加载失败: " + errorMessage);
            }
        });
    }
    
    /**
     * 页面普通模式：按 image_fit 直接显示图片
     */
    private void loadPageNormalImage(final Activity activity, final View rootView, String configPrefix,
                                     final String imageUrl) {
        // image_fit defaults to cover. contain and center both draw the bitmap centred at its own
        // size, while cover and any other value use Gravity.FILL, which stretches it to the view
        // bounds without keeping the aspect ratio.
        final String imageFit = cyranoSp.getString(configPrefix + "image_fit", "cover");

        BackgroundResourceCache.getInstance(activity).getImageResource(imageUrl, new BackgroundResourceCache.ImageResourceCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                Logger.d("[BG_MGR]普通图片" + (fromCache ? "从缓存加载" : "下载完成") + ": " + imageUrl);
                try {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), bitmap);
                    if ("contain".equals(imageFit)) {
                        bitmapDrawable.setGravity(Gravity.CENTER);
                    } else if ("center".equals(imageFit)) {
                        bitmapDrawable.setGravity(Gravity.CENTER);
                    } else {
                        bitmapDrawable.setGravity(Gravity.FILL);
                    }
                    rootView.setBackground(bitmapDrawable);
                } catch (Throwable e) {
                    Logger.e("[BG_MGR]普通图片背景设置失败: " + e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                Logger.e("[BG_MGR]普通图片加载失败: " + errorMessage);
            }
        });
    }
    
    /**
     * 生成 1920x1080 背景：图片放在布局区域内，四边和四角用背景色渐隐
     */
    private Bitmap createBorderlessBackgroundUnified(Bitmap bitmap, int bgColor, int leftAreaWidth, int topMargin,
                                                     int bottomMargin, int rightMargin, int fadeSize, int cornerSize,
                                                     int fadeOpacityStart, int fadeOpacityMid, int fadeOpacityEnd) {
        // The canvas is a fixed 1920x1080 bitmap filled with bgColor, so any part the picture does
        // not cover shows the extracted colour.
        Bitmap result = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        int areaW = 1920 - rightMargin - leftAreaWidth;
        int areaH = 1080 - bottomMargin - topMargin;
        canvas.drawColor(bgColor);

        // 等比缩放，覆盖整个区域
        float imgAspect = (float) bitmap.getWidth() / bitmap.getHeight();
        int scaledW;
        int scaledH;
        // The picture covers the area with its aspect ratio kept, and any overflow is cropped by
        // centring. The default area is 1040x800 (ratio 1.3); a 1920x1080 image (ratio 1.78) is
        // wider, so it becomes 1422x800, and left = 840 + (1040 - 1422) / 2 = 649.
        if (imgAspect > (float) areaW / areaH) {
            scaledW = (int) (areaH * imgAspect);
            scaledH = areaH;
        } else {
            scaledH = (int) (areaW / imgAspect);
            scaledW = areaW;
        }
        int left = leftAreaWidth + (areaW - scaledW) / 2;
        int top = topMargin + (areaH - scaledH) / 2;

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
        canvas.drawBitmap(scaled, left, top, null);
        // createScaledBitmap can return the source bitmap itself when the size does not change, so
        // only a new copy is recycled and the caller's bitmap is left intact.
        if (scaled != bitmap) {
            scaled.recycle();
        }

        // A fadeSize that is not positive falls back to 350, and corner fades use half of it, 175
        // with the default.
        if (fadeSize <= 0) {
            fadeSize = 350;
        }
        int cornerRadius = fadeSize / 2;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        int bgR = Color.red(bgColor);
        int bgG = Color.green(bgColor);
        int bgB = Color.blue(bgColor);
        // Opacities are alpha values 0..255 applied to the extracted colour's RGB. Values that are
        // not positive fall back to 200, 100 and 40, so a stored 0 cannot make a stop fully
        // transparent.
        int colorStart = Color.argb(fadeOpacityStart > 0 ? fadeOpacityStart : 200, bgR, bgG, bgB);
        if (fadeOpacityMid <= 0) {
            fadeOpacityMid = 100;
        }
        int colorMid = Color.argb(fadeOpacityMid, bgR, bgG, bgB);
        if (fadeOpacityEnd <= 0) {
            fadeOpacityEnd = 40;
        }
        int colorEnd = Color.argb(fadeOpacityEnd, bgR, bgG, bgB);

        // 左边缘
        paint.setShader(new LinearGradient(left, 0f, left + fadeSize, 0f,
                new int[]{bgColor, colorStart, colorMid, colorEnd, 0},
                new float[]{0f, 0.3f, 0.6f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        // Each edge strip is solid bgColor at the picture's outer edge and fades to transparent
        // fadeSize pixels inward. With left = 649 and fadeSize 350, the left strip covers x
        // 649..999 over the full height and hides the picture's cut edge.
        canvas.drawRect(left, 0f, left + fadeSize, 1080f, paint);

        // 右边缘
        int right = scaledW + left;
        // The right and bottom gradients run the other way, from transparent inside to solid at
        // the edge, with shifted stops. In the example, right = 649 + 1422 = 2071, so the strip
        // spans x 1721..2071 and only its part up to 1920 lands on the canvas.
        paint.setShader(new LinearGradient(right - fadeSize, 0f, right, 0f,
                new int[]{0, colorEnd, colorMid, colorStart, bgColor},
                new float[]{0f, 0.15f, 0.4f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(right - fadeSize, 0f, right, 1080f, paint);

        // 上边缘
        paint.setShader(new LinearGradient(0f, top, 0f, top + fadeSize,
                new int[]{bgColor, colorStart, colorMid, colorEnd, 0},
                new float[]{0f, 0.3f, 0.6f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, top, 1920f, top + fadeSize, paint);

        // 下边缘
        int bottom = top + scaledH;
        paint.setShader(new LinearGradient(0f, bottom - fadeSize, 0f, bottom,
                new int[]{0, colorEnd, colorMid, colorStart, bgColor},
                new float[]{0f, 0.15f, 0.4f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        // bottom = top + scaledH, which is 800 with the defaults, so the bottom fade covers y
        // 450..800 and the 280 rows below stay plain bgColor.
        canvas.drawRect(0f, bottom - fadeSize, 1920f, bottom, paint);

        // 四角径向渐隐
        int[][] corners = {{left, top}, {right, top}, {left, bottom}, {right, bottom}};
        // Each corner gets a radial fade drawn in a square of side cornerRadius on the inner side
        // of the corner point, deepening the colour where two edge fades meet. The squares for the
        // right corners start cornerRadius left of right, and those for the bottom corners start
        // cornerRadius above bottom.
        for (int[] corner : corners) {
            paint.setShader(new RadialGradient(corner[0], corner[1], cornerRadius,
                    new int[]{bgColor, colorStart, colorMid, 0},
                    new float[]{0f, 0.4f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            int rectX = corner[0] == left ? left : right - cornerRadius;
            int rectY = corner[1] == top ? top : bottom - cornerRadius;
            canvas.drawRect(rectX, rectY, rectX + cornerRadius, rectY + cornerRadius, paint);
        }
        return result;
    }
    
    /**
     * 在图片四边和四角叠加黑色渐隐
     */
    private Bitmap createImageWithEdgeFade(Bitmap bitmap, int fadeSize, int fadeOpacityStart,
                                           int fadeOpacityMid, int fadeOpacityEnd) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0f, 0f, null);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        int colorStart = Color.argb(fadeOpacityStart > 0 ? fadeOpacityStart : 180, 0, 0, 0);
        int colorMid = Color.argb(fadeOpacityMid > 0 ? fadeOpacityMid : 90, 0, 0, 0);
        int colorEnd = Color.argb(fadeOpacityEnd > 0 ? fadeOpacityEnd : 30, 0, 0, 0);
        if (fadeSize <= 0) {
            fadeSize = Math.min(width, height) / 5;
        }
        int cornerRadius = fadeSize / 2;

        // 左边缘
        paint.setShader(new LinearGradient(0f, 0f, fadeSize, 0f,
                new int[]{0xFF000000, colorStart, colorMid, colorEnd, 0},
                new float[]{0f, 0.3f, 0.6f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, fadeSize, height, paint);

        // 右边缘
        paint.setShader(new LinearGradient(width - fadeSize, 0f, width, 0f,
                new int[]{0, colorEnd, colorMid, colorStart, 0xFF000000},
                new float[]{0f, 0.15f, 0.4f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(width - fadeSize, 0f, width, height, paint);

        // 上边缘
        paint.setShader(new LinearGradient(0f, 0f, 0f, fadeSize,
                new int[]{0xFF000000, colorStart, colorMid, colorEnd, 0},
                new float[]{0f, 0.3f, 0.6f, 0.85f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, width, fadeSize, paint);

        // 下边缘
        paint.setShader(new LinearGradient(0f, height - fadeSize, 0f, height,
                new int[]{0, colorEnd, colorMid, colorStart, 0xFF000000},
                new float[]{0f, 0.15f, 0.4f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, height - fadeSize, width, height, paint);

        // 四角径向渐隐
        int[][] corners = {{0, 0}, {width, 0}, {0, height}, {width, height}};
        for (int[] corner : corners) {
            paint.setShader(new RadialGradient(corner[0], corner[1], cornerRadius,
                    new int[]{0xFF000000, colorStart, colorMid, 0},
                    new float[]{0f, 0.4f, 0.75f, 1f}, Shader.TileMode.CLAMP));
            int rectX = corner[0] == 0 ? 0 : width - cornerRadius;
            int rectY = corner[1] == 0 ? 0 : height - cornerRadius;
            canvas.drawRect(rectX, rectY, rectX + cornerRadius, rectY + cornerRadius, paint);
        }
        return result;
    }
    
    /**
     * 获取保存的提取主色
     */
    public int getExtractedMainColor(String type) {
        // Reads home_bg_main_color, detail_bg_main_color or other_bg_main_color, chosen through
        // getPrefix, and returns opaque black when nothing is stored.
        String prefix = getPrefix(type);
        return cyranoSp.getInt(prefix + "bg_main_color", 0xFF000000);
    }
    
    /**
     * 从保存的颜色分量获取自适应文字色
     */
    public int getOptimalTextColor(String type) {
        String prefix = getPrefix(type);
        // The defaults are opaque white for text and title, and black with alpha 0x80 for cards.
        return cyranoSp.getInt(prefix + "text_color", 0xFFFFFFFF);
    }
    
    public int getOptimalTitleColor(String type) {
        String prefix = getPrefix(type);
        return cyranoSp.getInt(prefix + "title_color", 0xFFFFFFFF);
    }
    
    public int getOptimalCardBgColor(String type) {
        String prefix = getPrefix(type);
        return cyranoSp.getInt(prefix + "card_bg_color", 0x80000000);
    }
    
    
    /** 根据类型获取颜色配置key前缀（使用独立命名空间，避免与页面配置冲突） */
    private String getPrefix(String type) {
        // Any type other than home or detail, including null, shares the other_ prefix.
        if ("home".equals(type)) {
            return "home_";
        } else if ("detail".equals(type)) {
            return "detail_";
        }
        return "other_";
    }
    
    /** 保存提取出的颜色 */
    private void saveExtractedColors(String type, int mainColor, int textColor, int titleColor, int cardBgColor) {
        String prefix;
        if ("home".equals(type)) {
            prefix = "home_";
        } else if ("detail".equals(type)) {
            prefix = "detail_";
        } else {
            prefix = "other_";
        }
        SharedPreferences.Editor editor = cyranoSp.edit();
        editor.putInt(prefix + "bg_main_color", mainColor);
        editor.putInt(prefix + "text_color", textColor);
        editor.putInt(prefix + "title_color", titleColor);
        editor.putInt(prefix + "card_bg_color", cardBgColor);
        editor.apply();
    }
    
    /** 检查后台是否允许用户自定义页面背景（未配置时默认允许） */
    private boolean isBgUserEditable(String pageType) {
        // Only an explicit false stored under bg_page_editable_<type>, for example
        // bg_page_editable_detail, makes the backend config win over a user index.
        if (pageType == null) return true;
        String key = "bg_page_editable_" + pageType;
        return cyranoSp.getBoolean(key, true); // 默认允许自定义
    }
    
    /** 检查后台配置是否有变化（用于判断是否需要清除用户自定义设置） */
    public boolean hasBgConfigChanged(String pageKey, String configPageType) {
        // Three outcomes. No config ("0") is never a change, so removing a backend config keeps
        // the user choice. An empty applied version counts as a change, which clears any user
        // index once. Otherwise the strings are compared exactly; for example applied
        // solid|#112233|||| against current solid|#445566|||| gives true.
        String currentVersion = getCurrentBgConfigVersion(configPageType);
        String appliedVersion = getAppliedBgConfigVersion(pageKey);
        Logger.d("[BG_MGR]检测配置变化: pageKey=" + pageKey + 
                ", currentVersion=" + currentVersion + ", appliedVersion=" + appliedVersion);
        if ("0".equals(currentVersion)) return false;
        if (appliedVersion.isEmpty()) return true; // 首次应用
        return !currentVersion.equals(appliedVersion);
    }
    
    /**
     * 创建渐变Drawable（兼容方法）
     */
    private GradientDrawable createGradientDrawable(String startColor, String endColor) {
        // 默认使用从上到下的渐变
        GradientDrawable gradient = new GradientDrawable();
        gradient.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
        gradient.setColors(new int[]{
                parseColor(startColor),
                parseColor(endColor)
        });
        return gradient;
    }
    
    /**
     * 解析颜色字符串
     */
    private int parseColor(String colorStr) {
        // A leading '#' is added when missing before Color.parseColor, which accepts #RRGGBB and
        // #AARRGGBB. Any failure, including a null string, yields 0xFF444444 instead of an
        // exception.
        try {
            if (colorStr.startsWith("#")) {
                return Color.parseColor(colorStr);
            } else {
                return Color.parseColor("#" + colorStr);
            }
        } catch (Exception e) {
            return 0xFF444444;
        }
    }
    
    // ==================== 启动页统一背景管理 ====================
    
    /**
     * 为启动页应用背景（优先使用 splash_root 视图）
     */
    public void applySplashBackground(Activity activity) {
        if (activity == null) return;

        // splash_root is looked up by resource name at run time. If the name is unknown,
        // getIdentifier returns 0, and whenever that lookup yields no view the content view is
        // used instead.
        View rootView = activity.findViewById(
                activity.getResources().getIdentifier("splash_root", "id", activity.getPackageName()));
        if (rootView == null) {
            rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        if (rootView == null) return;

        // Follows the same order as applyBackground, with splash as both the page key and the
        // config type. The user index lives under page_bg_splash, a key that setAllPagesThemeIndex
        // also writes.
        boolean hasBgConfigChanged = hasBgConfigChanged("splash", "splash");
        if (hasBgConfigChanged) {
            Logger.d("[BG_MGR]启动页-后台配置有变化，清除用户自定义并使用新配置");
            clearUserCustomSetting("splash");
            String newVersion = getCurrentBgConfigVersion("splash");
            setAppliedBgConfigVersion("splash", newVersion);
            if (applyPageBackgroundFromConfig(activity, rootView, "splash")) {
                Logger.d("[BG_MGR]启动页-使用后台新配置成功，版本: " + newVersion);
                return;
            }
        }

        String bgConfigVersion = getCurrentBgConfigVersion("splash");
        if (!"0".equals(bgConfigVersion)) {
            boolean allowUserCustom = isBgUserEditable("splash");
            if (allowUserCustom) {
                int userThemeIndex = getPageThemeIndex("splash");
                if (userThemeIndex >= 0) {
                    Logger.d("[BG_MGR]启动页-后台允许用户自定义，使用用户设置，索引: " + userThemeIndex);
                    rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
                    return;
                }
            }
            Logger.d("[BG_MGR]启动页-使用后台配置（用户自定义权限: " + allowUserCustom + "）");
            if (applyPageBackgroundFromConfig(activity, rootView, "splash")) {
                setAppliedBgConfigVersion("splash", getCurrentBgConfigVersion("splash"));
                return;
            }
        }

        int userThemeIndex = getPageThemeIndex("splash");
        if (userThemeIndex >= 0) {
            Logger.d("[BG_MGR]启动页-后台无配置，使用用户自定义设置，索引: " + userThemeIndex);
            rootView.setBackgroundResource(getBackgroundResource(userThemeIndex));
            return;
        }

        Logger.d("[BG_MGR]启动页-使用App默认背景 bg.png");
        // With neither config nor user index, the splash drawable is shown here, not R.drawable.bg
        // as on the other pages.
        applyDefaultSplashBackground(rootView);
    }
    
    /**
     * 应用启动页视频背景
     */
    private void applySplashVideoBackground(Activity activity, View rootView) {
        // splash_bg_video_urls is a comma-separated list. Entries are trimmed and blank ones
        // dropped, so "a.mp4, ,b.mp4" gives two URLs. The single splash_bg_video_url key is read
        // only when the list key is empty, so a list holding only blanks leads to the default
        // splash.
        String videoUrls = cyranoSp.getString("splash_bg_video_urls", "");
        List<String> urlList = new ArrayList<>();
        
        if (!videoUrls.isEmpty()) {
            String[] urls = videoUrls.split(",");
            for (String url : urls) {
                String trimmed = url.trim();
                if (!trimmed.isEmpty()) {
                    urlList.add(trimmed);
                }
            }
        } else {
            // 兼容旧配置：单个URL
            String singleUrl = cyranoSp.getString("splash_bg_video_url", "");
            if (!singleUrl.isEmpty()) {
                urlList.add(singleUrl);
            }
        }

        if (urlList.isEmpty()) {
            applyDefaultSplashBackground(rootView);
            return;
        }

        Logger.d("[BG_MGR]启动页应用视频背景，共 " + urlList.size() + " 个URL，启用并发下载取最快");

        final VideoBackgroundManager.VideoConfig config =
                VideoBackgroundManager.VideoConfig.fromPreferences(cyranoSp, "splash_bg_");
        // The splash video always plays FULL_SCREEN, whereas page videos are set to SMALL_WINDOW.
        config.displayMode = VideoBackgroundManager.DisplayMode.FULL_SCREEN;

        Logger.d("[BG_MGR]启动页视频配置 - 静音:" + config.muted + " 循环:" + config.loop +
                " 填充:" + config.scale + " 速度:" + config.speed +
                " 模式:" + config.displayMode);

        // A single URL skips the speed test. With several URLs, the first to answer a HEAD request
        // with 200 wins; if none does in time, the first URL in the list is played anyway.
        if (urlList.size() == 1) {
            Logger.d("[BG_MGR]只有一个视频URL，直接播放: " + urlList.get(0));
            VideoBackgroundManager.getInstance().applyVideoBackgroundToView(
                    activity, rootView, urlList.get(0), config);
            return;
        }

        // testFastestUrl delivers both callbacks through a main-looper Handler, so the video is
        // applied on the UI thread.
        testFastestUrl(urlList, new FastestUrlCallback() {
            @Override
            public void onFastestUrlFound(String fastestUrl) {
                Logger.d("[BG_MGR]最快视频URL: " + fastestUrl);
                VideoBackgroundManager.getInstance().applyVideoBackgroundToView(
                        activity, rootView, fastestUrl, config);
            }

            @Override
            public void onError(String error) {
                Logger.w("[BG_MGR]测试最快URL失败: " + error + "，使用第一个URL");
                VideoBackgroundManager.getInstance().applyVideoBackgroundToView(
                        activity, rootView, urlList.get(0), config);
            }
        });
    }
    
    /**
     * 应用启动页图片背景
     * 根据 auto_color 配置决定是否智能取色
     */
    private void applySplashImageBackground(Activity activity, View rootView) {
        // The URL list is built the same way as for video, from splash_bg_image_urls or the single
        // splash_bg_image_url. splash_bg_auto_color is read once, before any race, so every path
        // below loads with the same mode.
        String imageUrls = cyranoSp.getString("splash_bg_image_urls", "");
        List<String> urlList = new ArrayList<>();

        if (!imageUrls.isEmpty()) {
            String[] urls = imageUrls.split(",");
            for (String url : urls) {
                String trimmed = url.trim();
                if (!trimmed.isEmpty()) {
                    urlList.add(trimmed);
                }
            }
        } else {
            String singleUrl = cyranoSp.getString("splash_bg_image_url", "");
            if (!singleUrl.isEmpty()) {
                urlList.add(singleUrl);
            }
        }

        if (urlList.isEmpty()) {
            applyDefaultSplashBackground(rootView);
            return;
        }

        Logger.d("[BG_MGR]启动页应用图片背景，共 " + urlList.size() + " 个URL，启用并发下载取最快");

        boolean useSmartColor = cyranoSp.getInt("splash_bg_auto_color", 0) == 1;

        if (urlList.size() == 1) {
            Logger.d("[BG_MGR]只有一个图片URL，直接使用: " + urlList.get(0));
            if (useSmartColor) {
                loadSplashImageWithSmartColor(activity, rootView, urlList.get(0));
            } else {
                loadSplashNormalImage(activity, rootView, urlList.get(0));
            }
            return;
        }

        testFastestUrl(urlList, new FastestUrlCallback() {
            @Override
            public void onFastestUrlFound(String fastestUrl) {
                Logger.d("[BG_MGR]最快图片URL: " + fastestUrl);
                if (useSmartColor) {
                    loadSplashImageWithSmartColor(activity, rootView, fastestUrl);
                } else {
                    loadSplashNormalImage(activity, rootView, fastestUrl);
                }
            }

            @Override
            public void onError(String error) {
                Logger.w("[BG_MGR]测试最快图片URL失败: " + error + "，使用第一个URL");
                if (useSmartColor) {
                    loadSplashImageWithSmartColor(activity, rootView, urlList.get(0));
                } else {
                    loadSplashNormalImage(activity, rootView, urlList.get(0));
                }
            }
        });
    }
    
    /**
     * 智能模式：提取主色，图片底层+自适应色渐隐覆盖，避免黑边
     */
    private void loadSplashImageWithSmartColor(final Activity activity, final View rootView, String imageUrl) {
        // 快速先设主色背景（图片加载前的短暂占位）
        int savedColor = cyranoSp.getInt("splash_bg_main_color", 0);
        // Same placeholder rule as the page version, but under splash_bg_main_color. fade_size is
        // the only layout value read here, since createSplashBlendBackground fills the whole
        // screen.
        if (savedColor != 0) {
            rootView.setBackgroundColor(savedColor);
        }

        final int fadeSize = cyranoSp.getInt("splash_bg_fade_size", 350);

        BackgroundResourceCache.getInstance(activity).getImageResource(imageUrl, new BackgroundResourceCache.ImageResourceCallback() {
            @Override
            public void onSuccess(android.graphics.Bitmap bitmap, boolean fromCache) {
                Logger.d("[BG_MGR]启动页图片" + (fromCache ? "从缓存加载" : "下载完成") + ": " + imageUrl);
                try {
                    int mainColor = extractMainColorWithPalette(bitmap);
                    cyranoSp.edit().putInt("splash_bg_main_color", mainColor).apply();

                    final android.graphics.Bitmap borderlessBitmap = createSplashBlendBackground(bitmap, mainColor, fadeSize);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            android.graphics.drawable.BitmapDrawable bitmapDrawable =
                                    new android.graphics.drawable.BitmapDrawable(activity.getResources(), borderlessBitmap);
                            rootView.setBackground(bitmapDrawable);
                        }
                    });
                    
                } catch (Exception e) {
                    Logger.e("[BG_MGR]启动页智能取色失败: " + e.getMessage());
                }
            }
            
            @Override
            public void onError(String errorMessage) {
                Logger.e("[BG_MGR]启动页图片加载失败: " + errorMessage);
                // On a load failure the splash drawable replaces any placeholder colour, whereas
                // the page image path only logs the error.
                applyDefaultSplashBackground(rootView);
            }
        });
    }
    
    /**
     * 普通模式：使用固定背景色融合图片（无智能取色）
     */
    private void loadSplashNormalImage(final Activity activity, final View rootView, String imageUrl) {
        final int fadeSize = cyranoSp.getInt("splash_bg_fade_size", 350);
        
        BackgroundResourceCache.getInstance(activity).getImageResource(imageUrl, new BackgroundResourceCache.ImageResourceCallback() {
            @Override
            public void onSuccess(android.graphics.Bitmap bitmap, boolean fromCache) {
                Logger.d("[BG_MGR]启动页普通图片" + (fromCache ? "从缓存加载" : "下载完成") + ": " + imageUrl);
                // Without colour extraction the picture is blended into the fixed colour
                // 0xFF0D1A2A, the same value getWindowColorByThemeIndex returns for theme 18.
                final android.graphics.Bitmap borderlessBitmap = createSplashBlendBackground(
                        bitmap, 0xFF0D1A2A, fadeSize);
                
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        android.graphics.drawable.BitmapDrawable bitmapDrawable =
                                new android.graphics.drawable.BitmapDrawable(activity.getResources(), borderlessBitmap);
                        rootView.setBackground(bitmapDrawable);
                    }
                });
            }
            
            @Override
            public void onError(String errorMessage) {
                Logger.e("[BG_MGR]启动页普通图片加载失败: " + errorMessage);
                applyDefaultSplashBackground(rootView);
            }
        });
    }
    
    /** 图片→背景融合 Bitmap（四边渐隐 + 径向渐暗 + 底部渐暗，避免黑边） */
    private android.graphics.Bitmap createSplashBlendBackground(android.graphics.Bitmap bitmap, int bgColor, int fadeSize) {
        final int W = 1920, H = 1080;

        float imgAspect = (float) bitmap.getWidth() / bitmap.getHeight();
        float screenAspect = (float) W / H;
        int tmpW, tmpH;
        // The picture is scaled to cover 1920x1080. A square 1000x1000 image has ratio 1, below
        // 1.78, so it becomes 1920x1920 and is later centred with offsetY = (1080 - 1920) / 2 =
        // -420, cropping 420 rows at the top and at the bottom.
        if (imgAspect > screenAspect) {
            tmpH = H;
            tmpW = (int) (H * imgAspect);
        } else {
            tmpW = W;
            tmpH = (int) (W / imgAspect);
        }
        android.graphics.Bitmap tmp = android.graphics.Bitmap.createScaledBitmap(bitmap, tmpW, tmpH, true);

        // Each side gets its own fade width from fs: with 350 that is left 420, right 245, top 315
        // and bottom 490. Each width is capped at half the scaled size on its axis.
        int fs = fadeSize > 0 ? fadeSize : 350;
        int fadeLeft = (int)(fs * 1.2f);
        int fadeRight = (int)(fs * 0.7f);
        int fadeTop = (int)(fs * 0.9f);
        int fadeBottom = (int)(fs * 1.4f);
        if (fadeLeft > tmpW / 2) fadeLeft = tmpW / 2;
        if (fadeRight > tmpW / 2) fadeRight = tmpW / 2;
        if (fadeTop > tmpH / 2) fadeTop = tmpH / 2;
        if (fadeBottom > tmpH / 2) fadeBottom = tmpH / 2;

        int[] pixels = new int[tmpW * tmpH];
        tmp.getPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
        // The scaled copy is recycled as soon as its pixels are in the array; when
        // createScaledBitmap returned the caller's bitmap unchanged, that bitmap is left intact.
        if (tmp != bitmap) tmp.recycle();

        int bgR = Color.red(bgColor);
        int bgG = Color.green(bgColor);
        int bgB = Color.blue(bgColor);

        // A pixel's weight on each axis is the smaller of its distance ratios to the two edges,
        // clamped to 1; at y = 0 it is 0, so that row becomes pure bgColor. The product of both
        // axes goes through the smoothstep f * f * (3 - 2f), where 0.5 stays 0.5 and 0.25 becomes
        // 0.15625.
        for (int y = 0; y < tmpH; y++) {
            float vFactor = Math.min((float) y / fadeTop, (float) (tmpH - 1 - y) / fadeBottom);
            if (vFactor > 1f) vFactor = 1f;
            for (int x = 0; x < tmpW; x++) {
                float hFactor = Math.min((float) x / fadeLeft, (float) (tmpW - 1 - x) / fadeRight);
                if (hFactor > 1f) hFactor = 1f;
                float factor = vFactor * hFactor;
                factor = factor * factor * (3f - 2f * factor);
                int idx = y * tmpW + x;
                int px = pixels[idx];
                int ir = Color.red(px), ig = Color.green(px), ib = Color.blue(px);
                // Each channel is a linear mix of picture and bgColor. Color.rgb makes every pixel
                // opaque, so any transparency in the source is dropped.
                int r = (int)(ir * factor + bgR * (1f - factor));
                int g = (int)(ig * factor + bgG * (1f - factor));
                int b = (int)(ib * factor + bgB * (1f - factor));
                pixels[idx] = Color.rgb(r, g, b);
            }
        }

        // The offsets are negative when the scaled picture is larger than the screen on that axis,
        // so drawing at them centres it and crops equally on both sides.
        int offsetX = (W - tmpW) / 2;
        int offsetY = (H - tmpH) / 2;
        android.graphics.Bitmap result = android.graphics.Bitmap.createBitmap(W, H, android.graphics.Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(bgColor);

        android.graphics.Bitmap filtered = android.graphics.Bitmap.createBitmap(tmpW, tmpH, android.graphics.Bitmap.Config.ARGB_8888);
        filtered.setPixels(pixels, 0, tmpW, 0, 0, tmpW, tmpH);
        canvas.drawBitmap(filtered, offsetX, offsetY, null);
        filtered.recycle();

        android.graphics.Paint imgPaint = new android.graphics.Paint();
        imgPaint.setAntiAlias(true);
        imgPaint.setDither(true);
        // darkenRadius is half the screen diagonal: sqrt(1920^2 + 1080^2) = 2202.9, truncated to
        // 2202 and halved to 1101, so the last stop falls at about the corners. The inner 65% of
        // the radius stays clear, and only the outer ring is tinted with bgColor up to alpha 50.
        int darkenRadius = (int) Math.sqrt((float)(W * W + H * H)) / 2;
        imgPaint.setShader(new android.graphics.RadialGradient(W / 2, H / 2, darkenRadius,
                new int[]{
                    0,
                    0,
                    0,
                    Color.argb(25, bgR, bgG, bgB),
                    Color.argb(50, bgR, bgG, bgB)
                },
                new float[]{0f, 0.4f, 0.65f, 0.85f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, imgPaint);

        // bottomFadeStart = (int)(1080 * 0.65) = 702, so the lower 378 rows get an extra tint
        // rising to alpha 65 at the bottom edge, on top of the radial one.
        int bottomFadeStart = (int)(H * 0.65f);
        imgPaint.setShader(new android.graphics.LinearGradient(0, bottomFadeStart, 0, H,
                new int[]{
                    0,
                    Color.argb(15, bgR, bgG, bgB),
                    Color.argb(40, bgR, bgG, bgB),
                    Color.argb(65, bgR, bgG, bgB)
                },
                new float[]{0f, 0.3f, 0.7f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, bottomFadeStart, W, H, imgPaint);

        return result;
    }
    
    /**
     * 应用默认启动页背景
     */
    private void applyDefaultSplashBackground(View rootView) {
        rootView.setBackgroundResource(R.drawable.splash);
    }
    
    /**
     * 应用启动页纯色背景
     */
    private void applySplashSolidBackground(View rootView) {
        // Unlike parseColor, this adds no '#', so a value such as 0a0a0a without the prefix throws
        // and is replaced by #0a0a0a, as is an empty value.
        String colorStr = cyranoSp.getString("splash_bg_solid_color", "");
        int color;
        if (colorStr != null && !colorStr.isEmpty()) {
            try {
                color = Color.parseColor(colorStr);
            } catch (Exception e) {
                color = Color.parseColor("#0a0a0a");
            }
        } else {
            color = Color.parseColor("#0a0a0a");
        }
        rootView.setBackgroundColor(color);
    }
    
    /**
     * 应用启动页渐变色背景
     */
    private void applySplashGradientBackground(View rootView) {
        // Missing colours fall back to #1a1a2e and #16213e, so this mode always draws something.
        String gradientStart = cyranoSp.getString("splash_bg_gradient_start", "#1a1a2e");
        String gradientEnd = cyranoSp.getString("splash_bg_gradient_end", "#16213e");
        int gradientAngle = cyranoSp.getInt("splash_bg_gradient_angle", 135);
        
        String orientation;
        // Angles map to orientation names: 0 and 360 left to right, 90 bottom to top, 180 right to
        // left, 270 top to bottom, and 135 or any other value top-left to bottom-right.
        switch (gradientAngle) {
            case 0:
            case 360:
                orientation = "left_right";
                break;
            case 90:
                orientation = "bottom_top";
                break;
            case 180:
                orientation = "right_left";
                break;
            case 270:
                orientation = "top_bottom";
                break;
            case 135:
            default:
                orientation = "tl_br";
                break;
        }
        
        GradientDrawable gradientDrawable = createGradientDrawable(gradientStart, gradientEnd, orientation);
        rootView.setBackground(gradientDrawable);
    }
    
    /**
     * 创建渐变色 Drawable
     */
    private GradientDrawable createGradientDrawable(String startColor, String endColor, String orientation) {
        // The orientation starts as TOP_BOTTOM, and an unrecognised name keeps it; tr_bl is
        // accepted here although the splash angle switch never produces that name.
        GradientDrawable drawable = new GradientDrawable();
        
        GradientDrawable.Orientation orientationEnum = GradientDrawable.Orientation.TOP_BOTTOM;
        
        switch (orientation) {
            case "top_bottom":
                orientationEnum = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case "bottom_top":
                orientationEnum = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case "left_right":
                orientationEnum = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case "right_left":
                orientationEnum = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case "tl_br":
                orientationEnum = GradientDrawable.Orientation.TL_BR;
                break;
            case "tr_bl":
                orientationEnum = GradientDrawable.Orientation.TR_BL;
                break;
        }
        
        drawable.setOrientation(orientationEnum);
        // Both colours go through parseColorSafe, so a value that fails to parse draws as
        // 0xFF444444.
        int startColorInt = parseColorSafe(startColor);
        int endColorInt = parseColorSafe(endColor);
        drawable.setColors(new int[]{startColorInt, endColorInt});

        return drawable;
    }

    // ==================== 颜色提取方法实现 ====================
    
    /**
     * 安全解析颜色字符串
     */
    private int parseColorSafe(String colorStr) {
        // A leading '#' is added when missing, and any failure, including a null string, gives
        // 0xFF444444.
        try {
            if (colorStr.startsWith("#")) {
                return Color.parseColor(colorStr);
            } else {
                return Color.parseColor("#" + colorStr);
            }
        } catch (Exception e) {
            return 0xFF444444;
        }
    }
    
    /**
     * 判断字符串是否为空或仅含空白
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }
    
    /**
     * Drawable转Bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = 1920;
            height = 1080;
        }
        
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * 提取四角样本（用于快速颜色提取）
     */
    private Bitmap extractCornerSamples(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int sampleSize = Math.min(width, height) / 4;
        
        Bitmap samples = Bitmap.createBitmap(sampleSize * 2, sampleSize * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(samples);
        
        // 四角各取一个区域
        canvas.drawBitmap(bitmap, new Rect(0, 0, sampleSize, sampleSize), 
                          new Rect(0, 0, sampleSize, sampleSize), null);
        canvas.drawBitmap(bitmap, new Rect(width - sampleSize, 0, width, sampleSize), 
                          new Rect(sampleSize, 0, sampleSize * 2, sampleSize), null);
        canvas.drawBitmap(bitmap, new Rect(0, height - sampleSize, sampleSize, height), 
                          new Rect(0, sampleSize, sampleSize, sampleSize * 2), null);
        canvas.drawBitmap(bitmap, new Rect(width - sampleSize, height - sampleSize, width, height), 
                          new Rect(sampleSize, sampleSize, sampleSize * 2, sampleSize * 2), null);
        
        return samples;
    }
    
    /**
     * 使用Palette提取主色（取色参数从配置读取）
     */
    private int extractMainColorWithPalette(Bitmap bitmap) {
        // Tuning comes from splash_bg_ keys for every caller: priority defaults to muted_first,
        // and the muted saturation, vibrant saturation and brightness default to 60, 40 and 70
        // percent, which become the factors 0.6, 0.4 and 0.7.
        try {
            // 从配置读取取色参数
            String priority = cyranoSp.getString("splash_bg_palette_priority", "muted_first");
            String sampleRegion = cyranoSp.getString("splash_bg_sample_region", "corners");
            int mutedSaturation = cyranoSp.getInt("splash_bg_color_muted_saturation", 60);
            int vibrantSaturation = cyranoSp.getInt("splash_bg_color_vibrant_saturation", 40);
            int brightnessFactor = cyranoSp.getInt("splash_bg_color_brightness_factor", 70);
            
            // 转换为浮点比例
            float mutedSaturationFactor = mutedSaturation / 100f;
            float vibrantSaturationFactor = vibrantSaturation / 100f;
            float brightnessFactorFloat = brightnessFactor / 100f;
            
            Logger.d("[BG_MGR]取色参数 - 优先级:" + priority + " 采样区:" + sampleRegion + 
                " 柔和饱和:" + mutedSaturation + "% 鲜艳饱和:" + vibrantSaturation + "% 亮度:" + brightnessFactor + "%");
            
            // 使用配置指定的采样区域
            Bitmap sampleBitmap = bitmap;
            // corners and edges both sample the whole image, as does any unknown value. center
            // crops the middle quarter of the area: for 1920x1080 that is a 960x540 region at
            // offset 480,270.
            if ("corners".equals(sampleRegion) || "edges".equals(sampleRegion)) {
                // 使用原图
               sampleBitmap = bitmap;
            } else if ("center".equals(sampleRegion)) {
                // 使用中心区域
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int centerW = width / 2;
               int centerH = height / 2;
                int offsetX = (width - centerW) / 2;
                int offsetY = (height - centerH) / 2;
                try {
                    sampleBitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, centerW, centerH);
                } catch (Exception e) {
                    sampleBitmap = bitmap;

                }
            }
            
            // 缩小bitmap以提高提取速度
            if (sampleBitmap.getWidth() > 200 || sampleBitmap.getHeight() > 200) {
                 // Scales down to at most 200 pixels wide with the aspect ratio kept: 1920x1080
                 // becomes 200x112, since 1080 * (200 / 1920) = 112.5 truncates to 112.
                 int newWidth = Math.min(sampleBitmap.getWidth(), 200);
                 int width = sampleBitmap.getWidth();
                int height = sampleBitmap.getHeight();
                float scale = (float) newWidth / width;
                int newHeight = (int) (height * scale);
                sampleBitmap = Bitmap.createScaledBitmap(sampleBitmap, newWidth, newHeight, false);
            }
            
            // 使用Palette进行颜色提取
            Palette palette = Palette.from(sampleBitmap).generate();
            
            // 按优先级获取颜色
            int color = getColorByPriority(palette, priority, mutedSaturationFactor, 
                vibrantSaturationFactor, brightnessFactorFloat);
            
            // 如果提取失败，使用快速提取
            if (color == 0) {
                // 0 can only mean no swatch was found, because every swatch colour passes through
                // HSVToColor, which returns an opaque colour. In that case the nine-point average
                // of the full bitmap is used.
                color = fastExtractMainColor(bitmap);
            }
            
            return color;
            
        } catch (Exception e) {
            Logger.e("[BG_MGR]Palette取色失败: " + e.getMessage());
            // Any exception, for example from the crop or from Palette, also falls back to the
            // nine-point average of the original bitmap.
            return fastExtractMainColor(bitmap);
        }
    }
    
    /**
     * 根据优先级获取颜色
     */
    private int getColorByPriority(Palette palette, String priority, 
                                   float mutedFactor, float vibrantFactor, float brightnessFactor) {
        
        // Each priority lists swatch getters in order and returns the first swatch present,
        // adjusted by desaturateColor; muted swatches use the muted factor and vibrant ones the
        // vibrant factor. An unknown priority tries only Muted and DarkMuted, so it returns 0 more
        // often than the named priorities.
        if ("muted_first".equals(priority)) {
            // 柔和优先
            return firstNonNull(
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getLightMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getDarkVibrantSwatch(), vibrantFactor, brightnessFactor)
            );
            
        } else if ("dark_muted_first".equals(priority)) {
            // 深色柔和优先
            return firstNonNull(
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getLightMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getDarkVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getVibrantSwatch(), vibrantFactor, brightnessFactor)
            );
            
        } else if ("light_muted_first".equals(priority)) {
            // 浅色柔和优先
            return firstNonNull(
                getSwatchColor(palette.getLightMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getDarkVibrantSwatch(), vibrantFactor, brightnessFactor)
            );
            
        } else if ("vibrant_first".equals(priority)) {
            // 鲜艳优先
            return firstNonNull(
                getSwatchColor(palette.getVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getDarkVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getLightMutedSwatch(), mutedFactor, brightnessFactor)
            );
            
        } else if ("dark_vibrant_first".equals(priority)) {
            // 深色鲜艳优先
            return firstNonNull(
                getSwatchColor(palette.getDarkVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getVibrantSwatch(), vibrantFactor, brightnessFactor),
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getLightMutedSwatch(), mutedFactor, brightnessFactor)
            );
            
        } else {
            // 默认：柔和优先
            return firstNonNull(
                getSwatchColor(palette.getMutedSwatch(), mutedFactor, brightnessFactor),
                getSwatchColor(palette.getDarkMutedSwatch(), mutedFactor, brightnessFactor)
            );
        }
    }
    
    /**
     * 获取色块应用调整参数后的颜色
     */
    private Integer getSwatchColor(Palette.Swatch swatch, float saturationFactor, float brightnessFactor) {
        // A missing swatch yields null rather than a colour, so firstNonNull can skip it.
        return swatch == null ? null : desaturateColor(swatch.getRgb(), saturationFactor, brightnessFactor);
    }
    
    /**
     * 取第一个非null值
     */
    @SafeVarargs
    private final int firstNonNull(Integer... colors) {
        // Returns 0 when every argument is null, which the caller reads as no colour found.
        for (Integer color : colors) {
            if (color != null) return color;
        }
        return 0;
    }
    
    /**
     * 降低颜色饱和度和调整亮度
     */
    private int desaturateColor(int color, float saturationFactor, float brightnessFactor) {
        // Both factors scale HSV components directly: saturation 0.5 with factor 0.6 becomes 0.3,
        // and value 0.8 with factor 0.7 becomes 0.56. The input's alpha is dropped, since
        // HSVToColor returns an opaque colour.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] * saturationFactor;  // 降低饱和度
        hsv[2] = hsv[2] * brightnessFactor;  // 调整亮度
        return Color.HSVToColor(hsv);
    }
    
    /**
     * 快速提取主色
     * 只采样关键点，避免Palette开销
     */
    private int fastExtractMainColor(Bitmap bitmap) {
        // Samples a 3x3 grid of the corners, edge midpoints and centre, and averages each channel;
        // for example four white points and five black ones give 4 * 255 / 9 = 113 per channel.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 采样点（九宫格）
        int[][] samplePoints = {
            {0, 0}, {width/2, 0}, {width-1, 0},
            {0, height/2}, {width/2, height/2}, {width-1, height/2},
            {0, height-1}, {width/2, height-1}, {width-1, height-1}
        };
        
        long totalR = 0, totalG = 0, totalB = 0;
        int count = 0;
        
        for (int[] point : samplePoints) {
            int pixel = bitmap.getPixel(point[0], point[1]);
            totalR += Color.red(pixel);
            totalG += Color.green(pixel);
            totalB += Color.blue(pixel);
            count++;
        }
        
        if (count > 0) {
            int avgR = (int)(totalR / count);
            int avgG = (int)(totalG / count);
            int avgB = (int)(totalB / count);
            return Color.rgb(avgR, avgG, avgB);
        }
        
        return 0xFF000000;
    }
    
    /**
     * 计算最佳文字颜色
     * 根据背景色亮度自动选择黑色或白色文字
     */
    private int calculateOptimalTextColor(int backgroundColor) {
        double luminance = calculateLuminance(backgroundColor);
        
        // 亮度大于0.5时使用深色文字，否则使用浅色文字
        return luminance > 0.5 ? Color.parseColor("#212121") : Color.parseColor("#FFFFFF");
    }
    
    /**
     * 计算标题颜色
     */
    private int calculateTitleColor(int backgroundColor) {
        double luminance = calculateLuminance(backgroundColor);
        
        if (luminance > 0.5) {
            // 浅色背景用深色标题
            return Color.parseColor("#121212");
        } else {
            // 深色背景用浅色标题
            return Color.parseColor("#F5F5F5");
        }
    }
    
    /**
     * 计算卡片背景色（半透明）
     */
    private int calculateCardBackgroundColor(int backgroundColor) {
        double luminance = calculateLuminance(backgroundColor);
        
        int alpha;
        if (luminance > 0.6) {
            alpha = 191; // 75% 不透明度
        } else if (luminance < 0.3) {
            alpha = 127; // 50% 不透明度
        } else {
            alpha = 153; // 60% 不透明度
        }
        
        return Color.argb(alpha, Color.red(backgroundColor), 
                Color.green(backgroundColor), Color.blue(backgroundColor));
    }
    
    /**
     * 计算颜色亮度（0-1）
     */
    private double calculateLuminance(int color) {
        double r = Color.red(color) / 255.0;
        double g = Color.green(color) / 255.0;
        double b = Color.blue(color) / 255.0;
        
        // sRGB亮度计算公式
        r = (r <= 0.03928) ? r/12.92 : Math.pow((r+0.055)/1.055, 2.4);
        g = (g <= 0.03928) ? g/12.92 : Math.pow((g+0.055)/1.055, 2.4);
        b = (b <= 0.03928) ? b/12.92 : Math.pow((b+0.055)/1.055, 2.4);
        
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }
    
    // ==================== 接口定义 ====================
    
    private interface FastestUrlCallback {
        /**
         * testFastestUrl guards both callbacks with one AtomicBoolean, so each test delivers at
         * most one of them, and always through the main-looper Handler.
         */
        void onFastestUrlFound(String url);
        void onError(String error);
    }
    
    /**
     * 并发测试并选择最快可用的URL
     * 使用快速HEAD请求测试，避免完整下载
     */
    private void testFastestUrl(List<String> urlList, FastestUrlCallback callback) {
        // found is the single winner flag. The first task to flip it from false to true, whether a
        // URL that answered 200 or the timeout task, is the only one that posts a callback.
        final AtomicBoolean found = new AtomicBoolean(false);
        // At most three threads run tests at once. With more URLs the rest wait in the queue, and
        // the timeout task, queued last, starts only when a thread frees up, so its 5 seconds
        // count from then.
        final ExecutorService executor = Executors.newFixedThreadPool(Math.min(urlList.size(), 3));
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        
        for (final String url : urlList) {
            executor.execute(() -> {
                long start = System.currentTimeMillis();
                HttpURLConnection conn = null;
                try {
                    URL urlObj = new URL(url);
                    conn = (HttpURLConnection) urlObj.openConnection();
                    
                    // 使用HEAD请求快速测试，避免完整下载
                    conn.setRequestMethod("HEAD");
                    // HEAD asks only for the headers, so no body is downloaded. The connect and
                    // read timeouts bound each attempt at about 2 and 3 seconds.
                    conn.setConnectTimeout(2000); // 2秒超时
                    conn.setReadTimeout(3000);
                    conn.setInstanceFollowRedirects(true);
                    
                    int responseCode = conn.getResponseCode();
                    long time = System.currentTimeMillis() - start;
                    
                    // Only an HTTP 200 response can win; any other code is dropped without a log
                    // line or callback.
                    if (responseCode == HttpURLConnection.HTTP_OK && found.compareAndSet(false, true)) {
                        Logger.d("[BG_MGR]URL测试 - " + url + " 响应时间: " + time + "ms");
                        mainHandler.post(() -> callback.onFastestUrlFound(url));
                        // shutdownNow interrupts the other workers, including a sleeping timeout
                        // task whose InterruptedException is then ignored; the finally block still
                        // disconnects each connection.
                        executor.shutdownNow(); // 找到后立即停止其他线程
                    }
                } catch (Exception e) {
                    Logger.w("[BG_MGR]URL测试失败 - " + url + ": " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }
            });
        }
        
        // 超时处理
        executor.execute(() -> {
            try {
                // If no URL has won after the sleep, the timeout task flips found itself and
                // reports an error, which the splash callers answer by using the first URL.
                // shutdown then refuses new tasks; already queued tests still run but can no
                // longer win.
                Thread.sleep(5000); // 5秒总超时
                if (found.compareAndSet(false, true)) {
                    mainHandler.post(() -> callback.onError("所有URL测试超时"));
                }
                executor.shutdown();
            } catch (InterruptedException e) {
                // ignore
            }
        });
    }
    
    
}
