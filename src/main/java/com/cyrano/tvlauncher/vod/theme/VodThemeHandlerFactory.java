/*
 * Turns a style into a theme handler and keeps that handler in one static field. Later calls with
 * the same style reuse it, and reset clears it so the next call builds a new one.
 */
package com.cyrano.tvlauncher.vod.theme;

import android.content.Context;

import com.cyrano.tvlauncher.utils.Logger;

/**
 * 主题处理器工厂
 * 
 * 根据当前主题风格返回对应的处理器实例
 */
public class VodThemeHandlerFactory {
    
    private static final String TAG = "VodThemeHandlerFactory";
    
    /**
     * Shared by every caller in the process. It is null until the first getHandler call and again
     * after reset.
     */
    private static IVodThemeHandler currentHandler = null;
    
    /**
     * 获取当前主题的处理器
     * 
     * @param context 上下文
     * @return 当前主题对应的处理器实例
     */
    public static IVodThemeHandler getHandler(Context context) {
        int style = VodTheme.getCurrentStyle(context);
        return getHandler(style);
    }
    
    /**
     * 根据风格获取处理器
     * 
     * @param style 主题风格
     * @return 对应的处理器实例
     */
    public static IVodThemeHandler getHandler(int style) {
        // 如果已有相同风格的处理器，直接返回
        if (currentHandler != null && currentHandler.getThemeStyle() == style) {
            // For example, with a cached colourful handler, getHandler(STYLE_COLORFUL) compares 0
            // with 0 and returns the same instance.
            return currentHandler;
        }
        
        // 创建新的处理器
        // 目前只支持炫彩主题
        currentHandler = new ColorfulVodThemeHandler();
        Logger.i(TAG, "创建详情页主题处理器: " + currentHandler.getThemeName());
        return currentHandler;
    }
    
    /**
     * 重置当前处理器（用于主题切换后）
     */
    public static void reset() {
        currentHandler = null;
    }
}
