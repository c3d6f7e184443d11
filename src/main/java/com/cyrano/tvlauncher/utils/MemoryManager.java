/*
 * Reports process heap usage and device RAM, sorts the device into memory tiers, and frees caches
 * when memory is short. getMemoryInfo reads the Java Runtime heap plus the system low-memory flag
 * and feeds isMemoryLow, isMemoryCritical and logMemoryInfo. getTotalMemoryMB reads physical RAM
 * and feeds the tier checks. Activities registered through addActivity and removeActivity form one
 * shared static list, oldest first, which trimMemory prunes once heap use reaches the critical
 * level. isLowEndDevice keeps its first answer for the life of the process.
 */
package com.cyrano.tvlauncher.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.cyrano.tvlauncher.glide.TvGlideUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存管理工具类
 * 用于监控应用内存使用情况，优化电视低内存设备的体验
 */
public class MemoryManager {
    private static final String TAG = "MemoryManager";

    // 内存使用率阈值（百分比）
    private static final int MEMORY_WARNING_THRESHOLD = 80;
    /**
     * Both percentages are compared against usagePercent, which is measured against the heap
     * ceiling from maxMemory rather than the current heap size.
     */
    private static final int MEMORY_CRITICAL_THRESHOLD = 90;

    // Activity栈（用于内存紧张时清理）
    private static final List<Activity> activityStack = new ArrayList<>();

    /**
     * 内存信息
     */
    public static class MemoryInfo {
        public long maxMemory;      // 最大内存（MB）
        public long totalMemory;    // 总内存（MB）
        public long freeMemory;     // 空闲内存（MB）
        public long usedMemory;     // 已用内存（MB）
        public int usagePercent;    // 使用百分比
        public boolean isLowMemory; // 是否低内存
    }

    /**
     * 添加Activity到栈（用于内存管理）
     */
    public static void addActivity(Activity activity) {
        // The containment check keeps each Activity in the list at most once, so repeated
        // registration cannot leave a copy behind after removeActivity drops the first match.
        if (!activityStack.contains(activity)) {
            activityStack.add(activity);
        }
    }

    /**
     * 清理后台Activity（电视低内存优化）
     */
    private static void clearBackgroundActivities() {
        // 保留最后2个Activity，清理其他
        while (activityStack.size() > 2) {
            // Index 0 is the earliest added Activity; with four entries, the first two are
            // finished and removed, leaving the two most recently added.
            Activity oldActivity = activityStack.get(0);
            if (oldActivity != null && !oldActivity.isFinishing()) {
                oldActivity.finish();
            }
            // The entry is removed even when it is null or already finishing, so the list shrinks
            // on every pass and the loop ends.
            activityStack.remove(0);
        }
    }

    /**
     * 获取内存信息
     */
    public static MemoryInfo getMemoryInfo(Context context) {
        MemoryInfo info = new MemoryInfo();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Only the lowMemory flag of the system info is used below; every size comes from Runtime.
        am.getMemoryInfo(memoryInfo);

        // 获取 Runtime 内存信息
        Runtime runtime = Runtime.getRuntime();
        long maxMem = runtime.maxMemory();
        long totalMem = runtime.totalMemory();
        long freeMem = runtime.freeMemory();
        // Used heap is the allocated heap minus its free part; room the heap can still grow into
        // up to maxMemory is not counted.
        long usedMem = totalMem - freeMem;

        // 转换为 MB
        info.maxMemory = maxMem / 1024 / 1024;
        info.totalMemory = totalMem / 1024 / 1024;
        info.freeMemory = freeMem / 1024 / 1024;
        info.usedMemory = usedMem / 1024 / 1024;
        // The percentage is computed from byte values before MB rounding; e.g. 96 MB used of a 128
        // MB ceiling gives 9600 / 128 = 75.
        info.usagePercent = (int) (usedMem * 100 / maxMem);
        info.isLowMemory = memoryInfo.lowMemory;

        return info;
    }

    /**
     * 获取总内存（MB）- 用于设备分级
     */
    public static long getTotalMemoryMB(Context context) {
        // Any exception from the system service falls back to 1024 MB, which
        // getDevicePerformanceLevel reports as level 1 and getRecommendedImageQuality maps to 85.
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            // totalMem 是设备总物理内存（字节），转换为 MB
            return memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            // 降级方案：假设 1GB 内存
            return 1024;
        }
    }

    // 缓存低端设备判断结果
    private static Boolean sLowEndDeviceCache = null;

    // 电视设备内存分级阈值（MB）
    private static final int TV_MEMORY_LOW_MB = 512;       // 低端电视
    private static final int TV_MEMORY_STANDARD_MB = 1024; // 标准电视
    /**
     * The performance level compares with >= against the standard and high bounds, while image
     * quality compares with <= against the low and standard bounds.
     */
    private static final int TV_MEMORY_HIGH_MB = 2048;     // 高端电视

    /**
     * 检查是否为低端设备（用于性能优化）
     * 电视设备专用判断逻辑
     */
    public static boolean isLowEndDevice(Context context) {
        // The first result is stored statically and returned on every later call, even for a
        // different or null Context.
        if (sLowEndDeviceCache != null) {
            return sLowEndDeviceCache;
        }

        if (context == null) {
            // 上下文为空时使用简单判断
            sLowEndDeviceCache = Runtime.getRuntime().availableProcessors() <= 2;
            return sLowEndDeviceCache;
        }

        try {
            long totalMemMB = getTotalMemoryMB(context);

            // 电视低端设备判断：
            // 1. 内存 <= 512MB 是低端设备
            // 2. API < 19 (KitKat) 视为低端
            boolean isLowMemory = totalMemMB <= TV_MEMORY_LOW_MB;
            boolean isOldAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

            // Either condition alone is enough; e.g. 2048 MB on API 18 is low-end, and 512 MB on
            // any API level is low-end.
            sLowEndDeviceCache = isLowMemory || isOldAndroid;

        } catch (Exception e) {
            // 异常时保守判断
            sLowEndDeviceCache = Runtime.getRuntime().availableProcessors() <= 2;
        }

        return sLowEndDeviceCache;
    }

    /**
     * 检查内存是否不足
     */
    public static boolean isMemoryLow(Context context) {
        MemoryInfo info = getMemoryInfo(context);
        // The system low-memory flag also triggers the warning, even when heap use is below 80
        // percent.
        return info.usagePercent >= MEMORY_WARNING_THRESHOLD || info.isLowMemory;
    }

    /**
     * 检查内存是否严重不足
     */
    public static boolean isMemoryCritical(Context context) {
        MemoryInfo info = getMemoryInfo(context);
        // Unlike isMemoryLow, this check ignores the system low-memory flag.
        return info.usagePercent >= MEMORY_CRITICAL_THRESHOLD;
    }

    /**
     * 生成内存使用信息文本
     */
    public static void logMemoryInfo(Context context) {
        MemoryInfo info = getMemoryInfo(context);

        StringBuilder sb = new StringBuilder();
        sb.append("内存使用情况: ");
        sb.append(info.usedMemory).append("MB / ");
        sb.append(info.maxMemory).append("MB (");
        sb.append(info.usagePercent).append("%)");

    }

    /**
     * 清理内存（建议在适当的时候调用）
     */
    public static void trimMemory(Context context) {
        // 清理Glide缓存
        TvGlideUtils.clearMemoryCache(context);

        // 清理 BitmapUtils 复用池
        BitmapUtils.clearReusePool();

        // 建议 GC
        System.gc();

        // 如果内存严重不足，清理Activity栈
        if (isMemoryCritical(context)) {
            // The critical check runs after the caches are cleared and a GC is requested, so it
            // sees heap use after that cleanup.
            clearBackgroundActivities();
        }
    }

    /**
     * 从栈中移除Activity（Activity销毁时调用）
     */
    public static void removeActivity(Activity activity) {
        // Called on destruction so the static list stops holding the Activity and
        // clearBackgroundActivities never reaches it.
        activityStack.remove(activity);
    }

    /**
     * 获取电视设备性能等级
     * @return 0=低端, 1=标准, 2=高端
     */
    public static int getDevicePerformanceLevel(Context context) {
        long totalMemMB = getTotalMemoryMB(context);

        // e.g. 1536 MB fails the 2048 check but passes the 1024 check, giving level 1.
        if (totalMemMB >= TV_MEMORY_HIGH_MB) {
            return 2; // 高端电视
        } else if (totalMemMB >= TV_MEMORY_STANDARD_MB) {
            return 1; // 标准电视
        } else {
            return 0; // 低端电视
        }
    }

    /**
     * 根据设备总内存获取推荐的图片质量
     * @return 推荐的图片质量（0-100）
     */
    public static int getRecommendedImageQuality(Context context) {
        long totalMemMB = getTotalMemoryMB(context);

        // The bounds are inclusive: up to 512 MB gives 70, 513 to 1024 MB gives 85, and anything
        // above gives 100.
        if (totalMemMB <= TV_MEMORY_LOW_MB) {
            return 70; // 低质量
        } else if (totalMemMB <= TV_MEMORY_STANDARD_MB) {
            return 85; // 高质量
        } else {
            return 100; // 最高质量
        }
    }
}
