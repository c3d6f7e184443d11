/*
 * Holds two process-wide typefaces that initFonts sets and the apply methods read. The common font
 * is always the system default. The title font is loaded from assets unless the device is low on
 * memory, in which case it stays null. The apply methods leave views unchanged when the chosen
 * font is null, including before initFonts has run.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 字体工具类
 * 负责加载和管理字体文件
 */
public class FontUtils {

    private static final String TAG = "FontUtils";

    /** 标题字体 */
    private static Typeface titleFont;

    /** 日常字体 */
    private static Typeface commonFont;

    // ─────────────────────────────────────────────────────────────
    // 初始化
    // ─────────────────────────────────────────────────────────────

    /**
     * 初始化字体：从 assets 加载自定义字体。
     */
    public static void initFonts(Context context) {
        // Always the system default, so applying the common font resets a view to the default
        // typeface.
        commonFont = Typeface.DEFAULT;

        // 低设备优化：低内存 Android 4.4 设备跳过标题字体加载，节省约 24MB 内存
        int maxHeapMB = PerformanceConfig.getMaxHeapMB(context);
        // Example: when isAndroid4 is true, a 64 MB heap leaves titleFont null and a 128 MB heap
        // loads it. A null title font means titles keep whatever typeface they already have.
        if (PerformanceConfig.isAndroid4() && maxHeapMB < 96) {
            titleFont = null;
            new StringBuilder().append("低内存4.4设备(堆").append(maxHeapMB)
                    .append("MB)，标题字体降级为系统默认，节省约24MB内存");
        } else {
            titleFont = loadFont(context, "title_font");
        }
    }
    
    /**
     * 加载字体文件
     */
    private static Typeface loadFont(Context context, String fontName) {
        try {
            // 从 assets/fonts/ 目录加载字体
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");
        } catch (Exception e) {
            // 尝试加载 .otf 格式
            try {
                return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
            } catch (Exception e2) {
                return null;
            }
        }
    }
    
    // ─────────────────────────────────────────────────────────────
    // 应用字体到控件
    // ─────────────────────────────────────────────────────────────

    /**
     * 应用字体到 TextView
     * @param textView 目标控件
     * @param isTitle true 表示用标题字体，false 表示用日常字体
     */
    public static void applyFont(TextView textView, boolean isTitle) {
        if (textView == null) return;

        Typeface font = isTitle ? titleFont : commonFont;
        // A null font is skipped rather than passed on, so the view keeps its typeface.
        if (font != null) {
            textView.setTypeface(font);
        }
    }

    /**
     * 应用字体到 TextView（默认用日常字体）
     */
    public static void applyFont(TextView textView) {
        applyFont(textView, false);
    }

    /**
     * 递归应用字体到 View 及其子 View
     * @param view 目标 View
     * @param isTitle true 表示用标题字体，false 表示用日常字体
     */
    public static void applyFontToViewTree(View view, boolean isTitle) {
        if (view == null) return;

        Typeface font = isTitle ? titleFont : commonFont;
        // Checked once at the top, so a null font leaves the whole tree untouched.
        if (font == null) return;

        // TextView subclasses such as Button match here. Other groups are walked child by child,
        // depth first.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFontToViewTree(group.getChildAt(i), isTitle);
            }
        }
    }

    /**
     * 递归应用字体（默认日常字体）
     */
    public static void applyFontToViewTree(View view) {
        applyFontToViewTree(view, false);
    }
    
    // ─────────────────────────────────────────────────────────────
    // 获取字体
    // ─────────────────────────────────────────────────────────────

    public static Typeface getCommonFont() {
        return commonFont;
    }

    public static Typeface getTitleFont() {
        return titleFont;
    }
}
