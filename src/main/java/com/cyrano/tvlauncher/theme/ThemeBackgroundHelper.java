/*
 * Applies the home page background by reading the current home style and passing it, with the
 * activity, to the shared BackgroundThemeManager instance.
 */
package com.cyrano.tvlauncher.theme;

import android.app.Activity;

import com.cyrano.tvlauncher.utils.BackgroundThemeManager;
import com.cyrano.tvlauncher.utils.HomeTheme;
import com.cyrano.tvlauncher.utils.Logger;

/**
 * 背景主题辅助工具
 */
public final class ThemeBackgroundHelper {

    /**
     * 应用首页背景主题
     *
     * @param activity 调用方 Activity
     * @param tag      日志 TAG 前缀
     */
    public static void applyHomeBackground(Activity activity, String tag) {
        // The style is read again on every call, so a changed theme takes effect the next time
        // this runs.
        int style = HomeTheme.getCurrentStyle(activity);
        int savedIndex = BackgroundThemeManager.getInstance(activity).getPageThemeIndex("home", 18);
        Logger.d(tag + " applyBackgroundTheme: style=" + style + ", themeIndex=" + savedIndex);
        BackgroundThemeManager.getInstance(activity).applyHomeBackground(activity, style);
    }

    private ThemeBackgroundHelper() {}
}
