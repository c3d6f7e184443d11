/*
 * Defines the detail-page style constants and stores the chosen style as an int in shared
 * preferences. getCurrentStyle falls back to STYLE_COLORFUL when there is no context or no stored
 * value.
 */
package com.cyrano.tvlauncher.vod.theme;

import android.content.Context;

import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.SharePreferenceDataUtil;

/**
 * 详情页主题常量定义
 */
public class VodTheme {
    
    /**
     * Preference key used for both reading and writing, so the getter and setter always address
     * the same stored int.
     */
    private static final String SP_KEY_VOD_STYLE = "Vod_Detail_Style";
    
    /** 炫彩主题（默认） */
    public static final int STYLE_COLORFUL = 0;
    
    /** 全家模式 */
    public static final int STYLE_FAMILY = 1;  // 预留
    
    /** 现代主义 */
    public static final int STYLE_MODERN = 2;  // 预留
    
    /**
     * 获取当前详情页主题
     * 
     * @param context 上下文
     * @return 当前主题风格常量
     */
    public static int getCurrentStyle(Context context) {
        // A null context skips the preference lookup entirely, so callers can never get a value
        // other than STYLE_COLORFUL this way.
        if (context == null) {
            return STYLE_COLORFUL;
        }
        
        // The third argument is the default, so a device that never saved a style reads
        // STYLE_COLORFUL.
        return com.cyrano.tvlauncher.utils.SharePreferenceDataUtil.getSharedIntData(
            context, SP_KEY_VOD_STYLE, STYLE_COLORFUL);
    }
    
    /**
     * 设置当前主题
     * 
     * @param context 上下文
     * @param style 主题风格
     */
    public static void setCurrentStyle(Context context, int style) {
        // No range check is made, so any int is stored and later returned as is by
        // getCurrentStyle.
        com.cyrano.tvlauncher.utils.SharePreferenceDataUtil.setSharedIntData(
            context, SP_KEY_VOD_STYLE, style);
    }
    
    /**
     * 判断是否为炫彩主题
     */
    public static boolean isColorful(int style) {
        return style == STYLE_COLORFUL;
    }
    
    /**
     * 判断是否为现代主题
     */
    public static boolean isModern(int style) {
        return style == STYLE_MODERN;
    }
    
    /**
     * 获取对应的布局资源 ID
     * 
     * 所有主题都返回同一个详情页布局
     * 
     * @param style 主题风格
     * @return 布局资源 ID
     */
    public static int getLayoutResId(int style) {
        return R.layout.activity_vod_detail;
    }
}
