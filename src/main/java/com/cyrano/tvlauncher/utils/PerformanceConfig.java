package com.cyrano.tvlauncher.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Android 4/5 性能适配配置类
 * 根据 Android 版本自动调整性能参数
 *
 * 策略:
 * - Android 4.x: 保守配置，酷秒TV 级别
 * - Android 5+: 完整配置，优化用户体验
 */
public class PerformanceConfig {
    private static final String TAG = "PerformanceConfig";

    // ========== 版本判断 ==========

    /**
     * 是否为 Android 4.x (SDK < 21)
     */
    public static boolean isAndroid4() {
        // Both checks read SDK_INT at call time, and exactly one of them is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 是否为 Android 5.0+ (SDK >= 21)
     */
    public static boolean isAndroid5Plus() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    // ========== 内存配置 ==========

    /**
     * 获取最大堆内存 (MB) —— 用 ActivityManager.getMemoryClass()（单位 MB），取不到时为 64
     */
    public static int getMaxHeapMB(Context context) {
        // 64 MB is used when there is no context or service, or when memoryClass is not positive.
        // The heap-based sizes below then fall into their lowest tiers.
        if (context == null) return 64;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return 64;
        int mb = am.getMemoryClass();
        return mb > 0 ? mb : 64;
    }

    /**
     * 获取 Glide 内存缓存大小 (bytes)
     *
     * 按 memoryClass (MB) 分段设定：
     *   Android 4.x: <96MB → 8MB | <128MB → 10MB | <256MB → 14MB | ≥256MB → 24MB(上限)
     *   Android 5+ : 取 maxMem 的 15%，下限 10MB，上限 24MB
     */
    public static int getMemoryCacheSize(Context context) {
        int mb = getMaxHeapMB(context);
        if (isAndroid4()) {
            int cacheMB;
            if (mb >= 256) cacheMB = 24;
            else if (mb >= 128) cacheMB = 14;
            else if (mb >= 96) cacheMB = 10;
            else cacheMB = 8;
            // Example: memoryClass 192 on Android 4 gives 14 MB, which is 14,680,064 bytes.
            int bytes = cacheMB * 1024 * 1024;
            new StringBuilder().append("Glide memory cache: ").append(cacheMB).append("MB (memoryClass=").append(mb)
                    .append("MB)");
            return bytes;
        }
        int percent = 15;
        // This uses integer math. memoryClass 192 gives 192*15/100 = 28, capped to 24 MB.
        // memoryClass 64 gives 9, raised to 10 MB.
        int sizeMB = Math.max(10, Math.min(24, mb * percent / 100));
        return sizeMB * 1024 * 1024;
    }

    /**
     * 获取 Bitmap 池大小 (bytes)
     *
     * Android 4.x: <128MB → 4MB | <256MB → 8MB | ≥256MB → 12MB(上限)
     * Android 5+ : 5MB
     */
    public static int getBitmapPoolSize(Context context) {
        int mb = getMaxHeapMB(context);
        if (isAndroid4()) {
            // These thresholds match getMemoryCacheSize except that there is no 96 MB tier. For
            // example, 192 gives 8 MB.
            if (mb >= 256) return 12 * 1024 * 1024;
            else if (mb >= 128) return 8 * 1024 * 1024;
            else return 4 * 1024 * 1024;
        }
        // On Android 5+ the pool size does not depend on memoryClass.
        return 5 * 1024 * 1024;
    }

    /**
     * 是否启用内存缓存
     * Android 4: 启用
     * Android 5+: 启用
     */
    public static boolean isMemoryCacheEnabled() {
        return true;
    }

    // ========== 视频配置 ==========

    /**
     * 获取 IJK 播放器 skip_loop_filter 值
     * 值越大跳过的循环过滤越多，画质越差但更流畅
     */
    public static int getSkipLoopFilter() {
        if (isAndroid4()) {
            return 8;  // 最大跳过，流畅优先
        }
        return 0;  // 不跳过，画质优先
    }

    /**
     * 是否使用 RGB565 格式
     * RGB565 内存占用是 ARGB8888 的一半
     */
    public static boolean useRgb565() {
        return isAndroid4();  // Android 4 使用 RGB565 省内存
    }

    /**
     * 获取视频缓冲区大小 (bytes)
     */
    public static int getPlayerBufferSize() {
        if (isAndroid4()) {
            return 15 * 1024 * 1024;  // 15MB
        }
        return 15 * 1024 * 1024;  // 15MB
    }

    // ========== 网络配置 ==========

    /**
     * 获取 OkHttp 连接超时时间 (秒)
     */
    public static int getConnectTimeout() {
        if (isAndroid4()) {
            return 15;
        }
        return 20;
    }

    /**
     * 获取 OkHttp 读取超时时间 (秒)
     */
    public static int getReadTimeout() {
        if (isAndroid4()) {
            return 15;
        }
        return 20;
    }

    /**
     * 获取 OkHttp 写入超时时间 (秒)
     */
    public static int getWriteTimeout() {
        if (isAndroid4()) {
            return 15;
        }
        return 20;
    }

    // ========== UI 配置 ==========

    /**
     * 获取图片尺寸倍率
     * 绿豆项目使用 0.8 倍尺寸
     */
    public static float getSizeMultiplier() {
        if (isAndroid4()) {
            return 1.0f;  // Android 4 使用原始尺寸
        }
        return 0.8f;  // Android 5+ 使用绿豆项目的 0.8 倍
    }

    /**
     * 是否使用低内存海报格式
     * Android 4 且内存 < 96MB 时使用
     */
    public static boolean useLowMemPosterFormat(Context context) {
        if (context == null) return false;
        // This uses the same 96 MB cutoff as getPosterFallbackSize and the lowest cache tier.
        return isAndroid4() && getMaxHeapMB(context) < 96;
    }

    /**
     * 获取海报 fallback 宽度 (px)
     * 低内存(<96MB)的Android 4设备用480px，其余用600px
     */
    public static int getPosterFallbackSize(Context context) {
        if (context != null && isAndroid4() && getMaxHeapMB(context) < 96) {
            return 480;
        }
        return 600;
    }

    /**
     * 获取分类片段缓存数量
     * 内存 ≥256MB 用 4 个，≥128MB 用 3 个，否则 2 个，避免 OOM
     */
    public static int getCategoryFragmentCacheSize(Context context) {
        int mb = getMaxHeapMB(context);
        // Unlike the other heap tiers, this one applies on every Android version, not only 4.x.
        if (mb >= 256) return 4;
        if (mb >= 128) return 3;
        return 2;
    }

    // ========== 调试信息 ==========

    /**
     * 构造当前配置信息（不输出）
     */
    public static void printConfig(Context context) {
        new StringBuilder().append("Android Version: ").append(Build.VERSION.SDK_INT).append(" (")
                .append(isAndroid4() ? "Android 4.x" : "Android 5+").append(")");
        new StringBuilder().append("Strategy: ").append(isAndroid4() ? "酷秒TV (保守)" : "绿豆项目 (平衡)");
        new StringBuilder().append("Max Heap: ").append(context != null ? getMaxHeapMB(context) : 0).append("MB");
        if (context != null) {
            new StringBuilder().append("Memory Cache: ").append(getMemoryCacheSize(context) / 1024 / 1024).append("MB");
        }
        new StringBuilder().append("Size Multiplier: ").append(getSizeMultiplier());
        new StringBuilder().append("Player Buffer: ").append(getPlayerBufferSize() / 1024 / 1024).append("MB");
        new StringBuilder().append("OkHttp Timeout: ").append(getConnectTimeout()).append("s");
    }
}
