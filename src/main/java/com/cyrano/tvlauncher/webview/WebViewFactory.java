/*
 * Chooses between the system and X5 WebView wrappers from one string stored under "webview_kernel"
 * in the "cyrano" shared preferences, defaulting to "system". The readers (create, getKernelName,
 * getKernelType and isX5Kernel) read that value fresh on each call, and setKernelType writes it,
 * so a change affects only WebViews created afterwards. Any stored value other than "x5" is
 * treated as the system engine.
 */
package com.cyrano.tvlauncher.webview;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyrano.tvlauncher.utils.Logger;

/**
 * WebView工厂类 - 根据配置创建系统原生或腾讯X5内核的WebView实例
 */
public class WebViewFactory {
    private static final String TAG = "WebViewFactory";
    // 内核类型常量（持久化到SharedPreferences）
    private static final String PREF_KEY_WEBVIEW_KERNEL = "webview_kernel";
    private static final String KERNEL_SYSTEM = "system";
    private static final String KERNEL_X5 = "x5";

    /**
     * 根据当前配置创建WebView实例
     * 默认使用系统原生内核，除非用户在设置中选择了腾讯X5内核
     * @param context 上下文
     * @return IWebViewWrapper实例
     */
    public static IWebViewWrapper create(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        String kernel = prefs.getString(PREF_KEY_WEBVIEW_KERNEL, KERNEL_SYSTEM);
        // The comparison is exact and case-sensitive: "X5" or an unknown string falls through to
        // the system engine.
        if (KERNEL_X5.equals(kernel)) {
            Logger.d(TAG, "使用腾讯X5内核创建WebView");
            return new X5WebViewWrapper(context);
        } else {
            Logger.d(TAG, "使用系统原生内核创建WebView");
            return new SystemWebViewWrapper(context);
        }
    }

    /**
     * 获取当前WebView内核名称
     * @param context 上下文
     * @return 内核名称字符串
     */
    public static String getKernelName(Context context) {
        // Reads the same key with the same test as create, so the name always matches the engine
        // create would build.
        SharedPreferences prefs = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        String kernel = prefs.getString(PREF_KEY_WEBVIEW_KERNEL, KERNEL_SYSTEM);
        if (KERNEL_X5.equals(kernel)) {
            return "腾讯X5内核";
        } else {
            return "系统原生内核";
        }
    }

    /**
     * 获取当前WebView内核类型
     * @param context 上下文
     * @return "system" 或 "x5"
     */
    public static String getKernelType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY_WEBVIEW_KERNEL, KERNEL_SYSTEM);
    }

    /**
     * 设置WebView内核类型
     * @param context 上下文
     * @param kernelType "system" 或 "x5"
     */
    public static void setKernelType(Context context, String kernelType) {
        SharedPreferences prefs = context.getSharedPreferences("cyrano", Context.MODE_PRIVATE);
        // commit writes synchronously, so a create call right after this returns sees the new
        // value. kernelType is stored without being checked.
        prefs.edit().putString(PREF_KEY_WEBVIEW_KERNEL, kernelType).commit();
        Logger.d(TAG, "WebView内核已切换为: " + kernelType);
    }

    /**
     * 获取所有可用内核的显示名称
     * @return 内核显示名称数组
     */
    public static String[] getKernelOptions() {
        // The order must match getKernelValues, because getSelectedKernelIndex's 0 and 1 index
        // both arrays.
        return new String[]{"系统原生内核", "腾讯X5内核"};
    }

    /**
     * 获取所有内核的内部值
     * @return 内核值数组
     */
    public static String[] getKernelValues() {
        return new String[]{KERNEL_SYSTEM, KERNEL_X5};
    }

    /**
     * 当前选中内核在选项列表中的索引
     * @param context 上下文
     * @return 索引值 (0=系统, 1=X5)
     */
    public static int getSelectedKernelIndex(Context context) {
        String kernel = getKernelType(context);
        // An unknown stored value yields 0, matching the system engine that create would build.
        return KERNEL_X5.equals(kernel) ? 1 : 0;
    }

    /**
     * 检查当前配置的WebView内核是否为腾讯X5内核
     * @return true=X5内核, false=系统原生内核
     */
    public static boolean isX5Kernel(Context context) {
        return KERNEL_X5.equals(getKernelType(context));
    }
}
