/*
 * Maps a style number to one cached IThemeHandler: 2 gives the modern handler, 1 the family
 * handler, and 0 or any other value the colorful one. The handler is held in a static field shared
 * by all callers. It is reused while its getThemeStyle matches the requested style, and reset
 * clears it.
 */
package com.cyrano.tvlauncher.theme;

import android.content.Context;

import com.cyrano.tvlauncher.utils.HomeTheme;

/**
 * 主题处理器工厂类
 *
 * 根据主题风格返回对应的处理器实例
 */
public class ThemeHandlerFactory {

    private static IThemeHandler currentHandler;

    /**
     * 获取主题处理器
     *
     * @param context 上下文
     * @return 主题处理器
     */
    public static IThemeHandler getHandler(Context context) {
        int style = HomeTheme.getCurrentStyle(context);
        return getHandler(style);
    }

    /**
     * 根据主题风格获取处理器
     *
     * @param style 主题风格
     * @return 主题处理器
     */
    public static IThemeHandler getHandler(int style) {
        // 如果主题风格未变化，返回缓存的处理器
        if (currentHandler != null && currentHandler.getThemeStyle() == style) {
            return currentHandler;
        }

        // 根据主题风格创建新的处理器
        switch (style) {
            case 2:
                currentHandler = new ModernThemeHandler();
                break;
            case 1:
                currentHandler = new FamilyThemeHandler();
                break;
            case 0:
                currentHandler = new ColorfulThemeHandler();
                break;
            default:
                // 默认使用绚丽主题
                currentHandler = new ColorfulThemeHandler();
                break;
        }

        return currentHandler;
    }

    /**
     * 重置处理器
     */
    public static void reset() {
        // After this, the next getHandler call builds a new handler even if the style is
        // unchanged.
        currentHandler = null;
    }
}
