/*
 * Clears and measures the app's cache and data directories, and picks a cleanup level from free
 * storage and a device class based on total RAM and storage. The public entry points call
 * overlapping sets of small clear helpers. Each helper catches and logs its own exceptions, so one
 * failing step does not stop the later ones. checkAndClearByStorage combines StatFs figures,
 * recursive folder sizes and a CacheConfig, runs the first matching cleanup, and reports it in a
 * StorageClearResult. No state is kept between calls; every field is a constant.
 */
package com.cyrano.tvlauncher.utils;

import videocache.VideoCacheManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.cyrano.tvlauncher.storage.persistence.caching.ConfigCache;

import java.io.File;

/**
 * 应用缓存管理工具类
 * 负责清理各种缓存数据
 */
public class AppCacheManager {

    private static final String TAG = "AppCacheManager";

    // 性能分级阈值常量
    private static final long HIGH_PERFORMANCE_STORAGE_MB = 4 * 1024; // 4GB
    /**
     * A device must meet both the storage and the RAM value of a level, in MB. For example, 8192
     * MB of storage with 768 MB of RAM fails HIGH because of RAM but passes STANDARD.
     */
    private static final long HIGH_PERFORMANCE_MEMORY_MB = 1024;      // 1GB

    /**
     * The second level uses the same both-must-pass rule; anything below it is LOW.
     */
    private static final long STANDARD_STORAGE_MB = 2 * 1024;         // 2GB
    private static final long STANDARD_MEMORY_MB = 512;               // 512MB

    // 缓存目录名
    private static final String CACHE_DIR = "cache";
    /**
     * This is Glide's default disk cache folder name under the internal cache dir. It is used only
     * to measure size; clearGlideCache clears through Glide's own API instead.
     */
    private static final String GLIDE_CACHE_DIR = DiskCache.Factory.DEFAULT_DISK_CACHE_DIR;
    /**
     * This subfolder of the internal cache dir is deleted by clearExoPlayerCache and measured by
     * getCacheSummary.
     */
    private static final String EXO_CACHE_DIR = "exo";
    private static final String BG_CACHE_DIR = "bg_cache";
    private static final String IMAGE_CACHE_DIR = "image_cache";

    // 账号相关的SharedPreferences名称
    private static final String PREFS_KEEP_ACCOUNT = "account_data|login_info|user_info|cyrano|token";

    // 存储空间阈值（百分比）
    private static final int STORAGE_WARNING_PERCENT = 20;  // 剩余空间警告阈值
    /**
     * Both limits are compared with <= and the critical one is checked first, so 8% free lands in
     * CRITICAL, and 15% free lands in WARNING.
     */
    private static final int STORAGE_CRITICAL_PERCENT = 10; // 剩余空间严重阈值

    // 基础缓存阈值（根据设备性能调整）
    private static final int HIGH_APP_CACHE_THRESHOLD_MB = 150;   // 高性能设备：150MB
    /**
     * checkAndClearByStorage also uses half of the chosen value (integer-divided) as a lower
     * warning line: 80 MB for standard gives 40 MB.
     */
    private static final int STANDARD_APP_CACHE_THRESHOLD_MB = 80; // 标准设备：80MB
    private static final int LOW_APP_CACHE_THRESHOLD_MB = 40;     // 低配设备：40MB

    // ExoPlayer 缓存限制（根据设备性能调整）
    private static final long HIGH_VIDEO_CACHE_MB = 64;      // 高性能设备：64MB
    /**
     * This class only copies these video limits into CacheConfig; nothing here applies them to a
     * player.
     */
    private static final long STANDARD_VIDEO_CACHE_MB = 32;  // 标准设备：32MB
    private static final long LOW_VIDEO_CACHE_MB = 16;       // 低配设备：16MB

    // Glide 图片缓存限制
    private static final long HIGH_IMAGE_CACHE_MB = 40;      // 高性能设备：40MB
    /**
     * As with the video limits, these are only reported through CacheConfig; HIGH and STANDARD are
     * equal.
     */
    private static final long STANDARD_IMAGE_CACHE_MB = 40;  // 标准设备：40MB
    private static final long LOW_IMAGE_CACHE_MB = 30;       // 低配设备：30MB

    /**
     * 彻底清理应用所有缓存数据
     * 清理内容包括：
     * 1. CacheDataManager 管理的缓存
     * 2. Glide 图片缓存（磁盘 + 内存）
     * 3. ExoPlayer 视频缓存
     * 4. CacheManager 磁盘缓存（/cache目录）
     * 5. 背景图片缓存（bg_cache）
     * 6. 网络图片缓存（image_cache）
     * 7. 配置缓存（ConfigCache）
     *
     * @param context 上下文
     */
    public static void clearAllAppCache(Context context) {
        // The application context is used because the Glide disk-clear thread keeps the context
        // after this method returns.
        Context appContext = context.getApplicationContext();

        // 使用CacheDataManager方法进行清理
        CacheDataManager.clearAllCache(appContext);

        // 专门添加对Glide缓存的清理
        clearGlideCache(appContext);              // 清理 Glide 图片缓存
        // The Glide step returns before its disk cache is actually gone, so the later steps run
        // while that background deletion may still be going on.
        clearExoPlayerCache(appContext);          // 清理 ExoPlayer 视频缓存
        // This target goes through the private two-argument getCacheDir, so it is usually
        // <external cache>/cache rather than the internal cache dir.
        clearCacheManagerDisk(appContext);        // 清理 CacheManager 磁盘缓存
        clearBackgroundCache(appContext);         // 清理背景图片缓存
        clearImageLoaderCache(appContext);        // 清理网络图片缓存
        clearConfigCache(appContext);             // 清理配置缓存
    }

    /**
     * 清理所有数据（包括记录和设置）
     * 清理内容包括：
     * 1. 所有缓存数据（调用 clearAllAppCache）
     * 2. 数据库文件（除了账号相关的数据库）
     * 3. 所有SharedPreferences文件
     * 4. 所有内部文件
     *
     * @param context 上下文
     */
    public static void clearAllData(Context context) {
        // Order matters: caches first, then databases (names matching isAccountRelated are kept),
        // then every SharedPreferences file with no exception for account ones, then everything
        // under the files dir.
        Context appContext = context.getApplicationContext();

        // 先清理所有缓存数据
        clearAllAppCache(appContext);

        // 清理数据库（除了账号相关的数据库）
        clearDatabases(appContext);

        // 清理所有SharedPreferences
        clearAllSharedPreferences(appContext);

        // 清理所有内部文件
        clearFilesDir(appContext);
    }

    /**
     * 清理缓存资源（视频、图片、系统缓存、临时文件和配置缓存）
     *
     * @param context 上下文
     */
    public static void clearCacheResources(Context context) {
        // Unlike clearAllAppCache, this path does not call CacheDataManager. Its
        // clearSystemCacheOnly step later empties most of the internal cache dir and removes the
        // external cache dir, which overlaps the per-folder deletions above it.
        Context appContext = context.getApplicationContext();

        // 清理视频缓存
        clearExoPlayerCache(appContext);          // 清理 ExoPlayer 视频缓存

        // 清理图片缓存
        clearGlideCache(appContext);              // 清理 Glide 图片缓存
        clearBackgroundCache(appContext);         // 清理背景图片缓存
        clearImageLoaderCache(appContext);        // 清理网络图片缓存

        // 清理系统缓存
        clearSystemCacheOnly(appContext);         // 清理系统缓存

        // 清理下载的临时文件
        clearDownloadTempFiles(appContext);       // 清理下载临时文件

        // 清理配置缓存（注意：这里只清理缓存，不清理用户数据）
        clearConfigCache(appContext);             // 清理配置缓存
    }

    /**
     * 重置应用（清理所有数据但保留账号信息）
     *
     * @param context 上下文
     */
    public static void resetApplication(Context context) {
        // The "backup" only gets a SharedPreferences handle, and restoreAccountData does nothing.
        // Account data survives only because clearDatabases and
        // clearSharedPreferencesExceptAccount skip names that isAccountRelated matches.
        // clearFilesDir deletes every file whatever its name.
        Context appContext = context.getApplicationContext();

        // 1. 备份账号数据
        SharedPreferences accountPref = backupAccountData(appContext);

        // 2. 清理所有应用数据（除了账号）
        clearCacheResources(appContext);          // 清理缓存
        // Databases whose names contain an account-like substring are kept; all others are
        // deleted.
        clearDatabases(appContext);               // 清理数据库（除了账号相关的数据库）
        // This must use the filtering variant; clearAllSharedPreferences would also remove
        // account_data.xml.
        clearSharedPreferencesExceptAccount(appContext); // 清理除账号外的SharedPreferences
        clearFilesDir(appContext);                // 清理内部文件

        // 3. 恢复账号数据
        if (accountPref != null) {
            restoreAccountData(appContext, accountPref);
        }
    }

    /**
     * 清理 Glide 图片缓存
     * Glide 是主图加载库，缓存量最大
     *
     * @param context 上下文
     */
    public static void clearGlideCache(Context context) {
        // Glide requires clearMemory on the main thread and clearDiskCache off it, which is why
        // the disk step gets its own thread. An exception from the memory step goes to the outer
        // catch before that thread is started.
        try {
            // 1. 清除内存缓存
            Glide.get(context).clearMemory();

            // 2. 清除磁盘缓存（耗时操作，放在子线程）
            new Thread(() -> {
                // The thread is neither joined nor tracked, so callers cannot tell when the disk
                // cache has finished clearing.
                try {
                    Glide.get(context).clearDiskCache();
                } catch (Exception e) {
                    Log.e(TAG, "Clear Glide disk cache failed: " + e.getMessage());
                }
            }).start();
        } catch (Exception e) {
            Log.e(TAG, "Clear Glide cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理 ExoPlayer 视频缓存
     *
     * @param context 上下文
     */
    public static void clearExoPlayerCache(Context context) {
        // release runs before the directory delete. If release throws, the catch also skips the
        // delete.
        try {
            // 1. 释放视频缓存实例
            VideoCacheManager.release(context, null, null);
            // 2. 删除 ExoPlayer 缓存目录
            File cacheDir = new File(context.getCacheDir(), EXO_CACHE_DIR);
            // A missing folder makes deleteDir return false, and that result is ignored here.
            deleteDir(cacheDir);
        } catch (Exception e) {
            Log.e(TAG, "Clear ExoPlayer cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理 CacheManager 的磁盘缓存
     *
     * @param context 上下文
     */
    public static void clearCacheManagerDisk(Context context) {
        try {
            // This is the private helper, not Context.getCacheDir. It resolves to <external
            // cache>/cache when external storage is usable, and to <internal cache>/cache
            // otherwise.
            File cacheDir = getCacheDir(context, CACHE_DIR);
            deleteDir(cacheDir);
        } catch (Exception e) {
            Log.e(TAG, "Clear CacheManager disk cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理背景图片缓存
     *
     * @param context 上下文
     */
    public static void clearBackgroundCache(Context context) {
        try {
            // Only the bg_cache folder is removed; other background data elsewhere is left alone.
            File bgCacheDir = new File(context.getCacheDir(), BG_CACHE_DIR);
            deleteDir(bgCacheDir);
        } catch (Exception e) {
            Log.e(TAG, "Clear background cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理网络图片缓存
     *
     * @param context 上下文
     */
    public static void clearImageLoaderCache(Context context) {
        try {
            // Only image_cache under the internal cache dir is removed; Glide's own folder is
            // handled by clearGlideCache.
            File imageCacheDir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
            deleteDir(imageCacheDir);
        } catch (Exception e) {
            Log.e(TAG, "Clear ImageLoader cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理配置缓存
     *
     * @param context 上下文
     */
    public static void clearConfigCache(Context context) {
        try {
            // ConfigCache is cleared through a static call with no context, so the context
            // argument is not used here.
            ConfigCache.clearCache();
        } catch (Exception e) {
            Log.e(TAG, "Clear ConfigCache failed: " + e.getMessage());
        }
    }

    /**
     * 清理系统缓存目录下的内容（名称含"shared_prefs"的除外）及外部缓存目录
     *
     * @param context 上下文
     */
    private static void clearSystemCacheOnly(Context context) {
        // The internal cache dir itself is kept and each child is removed. The external cache dir
        // is deleted as a whole.
        try {
            // 只清理普通cache目录下的文件，不直接删除整个目录
            File cacheDir = context.getCacheDir();
            if (cacheDir != null && cacheDir.isDirectory()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // The check is a substring match, so any child whose name contains
                        // "shared_prefs" anywhere is kept. Plain files go through deleteDir too,
                        // which deletes them directly.
                        if (!fileName.contains("shared_prefs")) { // 不删除SharedPreferences目录
                            deleteDir(file);
                        }
                    }
                }
            }

            // 清理外部缓存
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // This branch is reached only when storage reports MEDIA_MOUNTED; otherwise
                // external cache is left untouched.
                File externalCacheDir = context.getExternalCacheDir();
                if (externalCacheDir != null) {
                    deleteDir(externalCacheDir);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear system cache failed: " + e.getMessage());
        }
    }

    /**
     * 清理下载的临时文件
     *
     * @param context 上下文
     */
    private static void clearDownloadTempFiles(Context context) {
        try {
            // 清理可能存在的下载临时目录
            File downloadDir = new File(context.getCacheDir(), "download");
            deleteDir(downloadDir);

            File tempDir = new File(context.getCacheDir(), "temp");
            deleteDir(tempDir);

            // 清理可能的缓存目录
            File httpDir = new File(context.getCacheDir(), "http");
            deleteDir(httpDir);
        } catch (Exception e) {
            Log.e(TAG, "Clear download temp files failed: " + e.getMessage());
        }
    }

    /**
     * 获取所有缓存文件夹的大小汇总
     *
     * @param context 上下文
     * @return 包含各缓存大小的信息对象
     */
    public static CacheSummary getCacheSummary(Context context) {
        // The parts overlap the total: the internal subfolders are inside getCacheDir, which the
        // total also counts, so adding the fields counts bytes twice.
        CacheSummary summary = new CacheSummary();

        // 1. 获取应用总缓存
        summary.totalCacheSize = getTotalCacheSize(context);

        // 2. 获取各缓存目录大小
        File glideCache = new File(context.getCacheDir(), GLIDE_CACHE_DIR);
        // This is measured only; an absent folder gives 0 because getFolderSize checks exists().
        summary.glideCacheSize = getFolderSize(glideCache);

        File exoCache = new File(context.getCacheDir(), EXO_CACHE_DIR);
        summary.exoCacheSize = getFolderSize(exoCache);

        File bgCache = new File(context.getCacheDir(), BG_CACHE_DIR);
        summary.bgCacheSize = getFolderSize(bgCache);

        File imageCache = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        summary.imageCacheSize = getFolderSize(imageCache);

        // This may point at external storage, which the total also counts only when it is mounted.
        File cacheDir = getCacheDir(context, CACHE_DIR);
        summary.customCacheSize = getFolderSize(cacheDir);

        return summary;
    }

    /**
     * 缓存汇总信息
     */
    public static class CacheSummary {
        /**
         * All sizes are in bytes, as getFolderSize returns them.
         */
        public long totalCacheSize;      // 总缓存大小
        public long glideCacheSize;      // Glide缓存大小
        public long exoCacheSize;        // ExoPlayer缓存大小
        public long bgCacheSize;         // 背景缓存大小
        public long imageCacheSize;      // 网络图片缓存大小
        public long customCacheSize;     // 自定义缓存大小

        @Override
        public String toString() {
            // Every size is formatted through CacheDataManager.getFormatSize, the same as the
            // other summaries in this class.
            return "CacheSummary{" +
                    "total=" + CacheDataManager.getFormatSize(totalCacheSize) +
                    ", glide=" + CacheDataManager.getFormatSize(glideCacheSize) +
                    ", exo=" + CacheDataManager.getFormatSize(exoCacheSize) +
                    ", bg=" + CacheDataManager.getFormatSize(bgCacheSize) +
                    ", image=" + CacheDataManager.getFormatSize(imageCacheSize) +
                    ", custom=" + CacheDataManager.getFormatSize(customCacheSize) +
                    '}';
        }
    }

    /**
     * 获取总缓存大小
     *
     * @param context 上下文
     * @return 总缓存大小（字节）
     */
    public static long getTotalCacheSize(Context context) {
        // If the external step throws, the internal size already added is still returned.
        long cacheSize = 0;

        try {
            // 系统缓存
            cacheSize += getFolderSize(context.getCacheDir());

            // 外部缓存
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // getExternalCacheDir can return null, and getFolderSize turns null into 0.
                cacheSize += getFolderSize(context.getExternalCacheDir());
            }
        } catch (Exception e) {
            Log.e(TAG, "Get cache size failed: " + e.getMessage());
        }

        return cacheSize;
    }

    /**
     * 获取文件夹大小
     *
     * @param file 文件夹
     * @return 大小（字节）
     */
    private static long getFolderSize(File file) {
        // Only file lengths are added, by walking subfolders recursively. A null path, a missing
        // path or a plain file gives 0, because listFiles returns null for a non-directory.
        long size = 0;

        if (file != null && file.exists()) {
            try {
                File[] files = file.listFiles();
                if (files != null) {
                    for (File subFile : files) {
                        if (subFile.isDirectory()) {
                            size += getFolderSize(subFile);
                        } else {
                            size += subFile.length();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure inside a subfolder is caught at that level, so the caller keeps the
                // partial sum gathered so far.
                Log.e(TAG, "Get folder size failed: " + e.getMessage());
            }
        }

        return size;
    }

    /**
     * 获取格式化后的缓存大小字符串
     *
     * @param context 上下文
     * @return 格式化的缓存大小字符串
     */
    public static String getFormatCacheSize(Context context) {
        // The string covers internal plus mounted external cache only, not the files dir or
        // databases.
        return CacheDataManager.getFormatSize(getTotalCacheSize(context));
    }

    /**
     * 删除目录
     *
     * @param dir 要删除的目录
     * @return 是否成功
     */
    private static boolean deleteDir(File dir) {
        // The walk is depth-first; a directory can only be deleted once it is empty. The first
        // child that fails makes it return false at once, leaving the rest of its siblings.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // A plain file skips the loop and is deleted here. A null path returns false.
        return dir != null && dir.delete();
    }

    /**
     * 获取缓存目录
     *
     * @param context    上下文
     * @param uniqueName 缓存目录名称
     * @return 缓存目录
     */
    private static File getCacheDir(Context context, String uniqueName) {
        String cachePath;
        // External cache is preferred when storage is mounted or not removable. This means
        // built-in emulated storage is tried even when it reports as unmounted. A null external
        // dir falls back to internal.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cachePath = externalCacheDir.getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        // The folder is not created; callers only measure or delete it.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * 获取格式化后的存储空间信息
     *
     * @return 格式化的存储空间信息
     */
    public static String getFormatStorageInfo() {
        // If getStorageInfo failed, every figure here prints as zero.
        StorageInfo info = getStorageInfo();

        StringBuilder sb = new StringBuilder();
        sb.append("总空间: ").append(CacheDataManager.getFormatSize(info.totalSize));
        sb.append(", 已用: ").append(CacheDataManager.getFormatSize(info.usedSize));
        sb.append(" (").append(info.usedPercent).append("%)");
        sb.append(", 剩余: ").append(CacheDataManager.getFormatSize(info.freeSize));
        sb.append(" (").append(info.freePercent).append("%)");

        return sb.toString();
    }

    // ==================== 按存储空间清理功能 ====================

    /**
     * 获取存储空间信息
     *
     * @return 存储空间信息
     */
    public static StorageInfo getStorageInfo() {
        // If StatFs or the math throws, every field stays 0. A freePercent of 0 then sends
        // checkAndClearByStorage into its critical level.
        StorageInfo info = new StorageInfo();

        try {
            // 使用数据目录进行统计
            File dataDir = Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());

            // The Long variants are used so that block counts on large partitions do not overflow
            // int.
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();

            info.totalSize = totalBlocks * blockSize;
            info.freeSize = availableBlocks * blockSize;
            info.usedSize = info.totalSize - info.freeSize;
            // Integer division rounds down. For example, 3 GB free of 32 GB gives 300/32 = 9, so
            // the device counts as critical.
            info.freePercent = (int) (info.freeSize * 100 / info.totalSize);
            // usedPercent is derived from the rounded-down free value, so the two always add up to
            // 100.
            info.usedPercent = 100 - info.freePercent;
        } catch (Exception e) {
            Log.e(TAG, "Get storage info failed: " + e.getMessage());
        }

        return info;
    }

    /**
     * 按存储空间情况清理缓存
     * 当存储空间不足时自动清理
     *
     * @param context 上下文
     * @return 清理结果信息
     */
    public static StorageClearResult checkAndClearByStorage(Context context) {
        StorageClearResult result = new StorageClearResult();
        // Each call runs the performance check again, querying StatFs and ActivityManager.
        CacheConfig config = getCacheConfig(context);
        result.cacheConfig = config;

        // 1. 获取存储空间信息
        StorageInfo storageInfo = getStorageInfo();
        result.storageInfo = storageInfo;

        // 2. 获取应用缓存大小
        long appCacheSize = getTotalCacheSize(context);
        result.appCacheSize = appCacheSize;

        // The log uses StorageInfo.toString, which shows used/total and both percentages.
        Log.d(TAG, "Storage check: " + storageInfo.toString() +
                ", App cache: " + CacheDataManager.getFormatSize(appCacheSize) +
                ", Config: " + config.toString());

        // 3. 判断是否需要清理
        // 情况1：存储空间严重不足
        if (storageInfo.freePercent <= STORAGE_CRITICAL_PERCENT) {
            // The levels are tested from most to least severe, and the first match returns. This
            // level runs the same full wipe as clearAllAppCache, including CacheDataManager.
            Log.w(TAG, "Storage CRITICAL! Only " + storageInfo.freePercent + "% free. Clearing ALL caches...");
            clearAllAppCache(context);
            result.cleared = true;
            result.clearLevel = ClearLevel.CRITICAL;
            result.message = "存储空间严重不足，已清理所有缓存";
            return result;
        }

        // 情况2：存储空间不足
        if (storageInfo.freePercent <= STORAGE_WARNING_PERCENT) {
            // This level clears video, Glide and image_cache but leaves bg_cache and the config
            // cache.
            Log.w(TAG, "Storage WARNING! Only " + storageInfo.freePercent + "% free. Clearing video and image caches...");
            clearExoPlayerCache(context);
            clearGlideCache(context);
            clearImageLoaderCache(context);
            result.cleared = true;
            result.clearLevel = ClearLevel.WARNING;
            result.message = "存储空间不足，已清理视频和图片缓存";
            return result;
        }

        // 情况3：应用缓存过大（根据设备性能动态调整）
        if (appCacheSize > config.appCacheThresholdMB * 1024L * 1024L) {
            // The MB value is multiplied as long to avoid int overflow. Standard's 80 MB becomes
            // 83,886,080 bytes.
            Log.d(TAG, "App cache (" + CacheDataManager.getFormatSize(appCacheSize) +
                    ") exceeds threshold (" + config.appCacheThresholdMB + "MB). Clearing video cache...");
            clearExoPlayerCache(context);
            result.cleared = true;
            result.clearLevel = ClearLevel.APP_CACHE_CRITICAL;
            result.message = "应用缓存超过阈值，已清理视频缓存";
            return result;
        }

        // 情况4：根据设备性能的缓存预警
        int warningThreshold = config.appCacheThresholdMB / 2; // 达到阈值一半时清理视频缓存
        // Half of the threshold, rounded down: HIGH 75, STANDARD 40, LOW 20 MB. A 50 MB cache on a
        // standard device skips the 80 MB check and matches here. Both cache levels clear only the
        // video cache.
        if (appCacheSize > warningThreshold * 1024L * 1024L) {
            Log.d(TAG, "App cache warning: " + CacheDataManager.getFormatSize(appCacheSize) +
                    ". Clearing video cache...");
            clearExoPlayerCache(context);
            result.cleared = true;
            result.clearLevel = ClearLevel.APP_CACHE_WARNING;
            result.message = "应用缓存较大，已清理视频缓存";
            return result;
        }

        // This is reached only when free space is above 20% and app cache is at or below half of
        // the threshold.
        result.cleared = false;
        result.clearLevel = ClearLevel.NONE;
        result.message = "存储空间充足，无需清理";

        return result;
    }

    /**
     * 异步按存储空间清理缓存
     *
     * @param context  上下文
     * @param callback 回调
     */
    public static void checkAndClearByStorageAsync(Context context, StorageClearCallback callback) {
        // doInBackground runs the whole check on a worker thread, so its Glide step runs off the
        // main thread. onPostExecute delivers the result on the main thread.
        new AsyncTask<Void, Void, StorageClearResult>() {
            @Override
            protected StorageClearResult doInBackground(Void... voids) {
                return checkAndClearByStorage(context);
            }

            @Override
            protected void onPostExecute(StorageClearResult result) {
                // The callback is optional; with null, the cleanup still runs and the result is
                // dropped.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        }.execute();
    }

    // ==================== 设备性能检测 ====================

    /**
     * 检测设备性能等级
     * 注意：该方法仅根据存储情况和内存情况判断设备性能受限程度
     * 不考虑具体的厂商或品牌，而是从判断设备性能通用标准的角度出发
     *
     * @param context 应用上下文
     * @return 设备性能等级
     */
    public static PerformanceLevel detectPerformanceLevel(Context context) {
        // 获取总存储空间
        long totalStorageMB = getTotalStorageMB();

        // 获取总内存空间
        long totalMemoryMB = getTotalMemoryMB(context);

        // 记录设备信息
        Log.d(TAG, "Device info: Storage=" + totalStorageMB + "MB, Memory=" + totalMemoryMB + "MB");

        // 根据存储和内存判断设备性能等级
        // 高性能设备：存储 >= 4GB 且 内存 >= 1GB
        if (totalStorageMB >= HIGH_PERFORMANCE_STORAGE_MB && totalMemoryMB >= HIGH_PERFORMANCE_MEMORY_MB) {
            // Both figures must pass, and storage here is the /data partition's total size, not
            // its free space.
            return PerformanceLevel.HIGH;
        }

        // 标准设备：存储 >= 2GB 且 内存 >= 512MB
        if (totalStorageMB >= STANDARD_STORAGE_MB && totalMemoryMB >= STANDARD_MEMORY_MB) {
            // If both lookups fail, their defaults (2048 MB storage, 512 MB RAM) meet this level
            // exactly, so the device counts as STANDARD.
            return PerformanceLevel.STANDARD;
        }

        // 低配设备：其他情况
        return PerformanceLevel.LOW;
    }

    /**
     * 获取总内存(RAM)大小(MB)
     *
     * @param context 上下文
     * @return 总内存大小(MB)
     */
    public static long getTotalMemoryMB(Context context) {
        try {
            android.app.ActivityManager activityManager =
                    (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            android.app.ActivityManager.MemoryInfo memoryInfo = new android.app.ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            // totalMem is in bytes; dividing by 1,048,576 rounds down to whole MB.
            return memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "Get total memory failed: " + e.getMessage());
            // This fallback equals STANDARD_MEMORY_MB, so a failed lookup does not push the device
            // down to LOW.
            return 512; // 返回默认值
        }
    }

    /**
     * 获取总存储空间(MB)
     *
     * @return 总存储空间(MB)
     */
    public static long getTotalStorageMB() {
        try {
            File dataDir = android.os.Environment.getDataDirectory();
            StatFs stat = new StatFs(dataDir.getPath());

            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();

            // The bytes are divided into whole MB of the /data partition, matching the StatFs
            // source in getStorageInfo.
            return (totalBlocks * blockSize) / (1024 * 1024);
        } catch (Exception e) {
            Log.e(TAG, "Get total storage failed: " + e.getMessage());
            // This fallback equals STANDARD_STORAGE_MB, for the same reason as the memory default.
            return 2048; // 返回默认值
        }
    }

    /**
     * 获取基于性能等级的缓存配置
     *
     * @param context 应用上下文
     * @return 缓存配置
     */
    public static CacheConfig getCacheConfig(Context context) {
        // Every PerformanceLevel has a case, so each field is set for any level the check returns.
        PerformanceLevel level = detectPerformanceLevel(context);
        CacheConfig config = new CacheConfig();
        config.level = level;

        switch (level) {
            case HIGH:
                config.videoCacheMB = HIGH_VIDEO_CACHE_MB;
                config.imageCacheMB = HIGH_IMAGE_CACHE_MB;
                config.appCacheThresholdMB = HIGH_APP_CACHE_THRESHOLD_MB;
                break;
            case STANDARD:
                config.videoCacheMB = STANDARD_VIDEO_CACHE_MB;
                config.imageCacheMB = STANDARD_IMAGE_CACHE_MB;
                config.appCacheThresholdMB = STANDARD_APP_CACHE_THRESHOLD_MB;
                break;
            case LOW:
                config.videoCacheMB = LOW_VIDEO_CACHE_MB;
                config.imageCacheMB = LOW_IMAGE_CACHE_MB;
                config.appCacheThresholdMB = LOW_APP_CACHE_THRESHOLD_MB;
                break;
        }

        return config;
    }

    /**
     * 清理结果
     */
    public static class StorageClearResult {
        /**
         * cleared is false only for ClearLevel.NONE.
         */
        public boolean cleared;           // 是否执行了清理
        public ClearLevel clearLevel;     // 清理级别
        public String message;            // 结果消息
        /**
         * These are the same figures the decision was based on, kept so callers can show or log
         * them.
         */
        public StorageInfo storageInfo;   // 存储空间信息
        public long appCacheSize;         // 应用缓存大小
        public CacheConfig cacheConfig;   // 缓存配置信息

        @Override
        public String toString() {
            // Nested objects print through their own toString methods.
            return "StorageClearResult{" +
                    "cleared=" + cleared +
                    ", level=" + clearLevel +
                    ", message='" + message + '\'' +
                    ", storage=" + storageInfo +
                    ", appCache=" + CacheDataManager.getFormatSize(appCacheSize) +
                    ", config=" + cacheConfig +
                    '}';
        }
    }

    /**
     * 缓存配置信息
     */
    public static class CacheConfig {
        /**
         * Filled by getCacheConfig from the constant table for the level detected.
         */
        public PerformanceLevel level;      // 设备性能等级
        public long videoCacheMB;           // 视频缓存大小(MB)
        public long imageCacheMB;           // 图片缓存大小(MB)
        /**
         * This is an int in MB; checkAndClearByStorage compares it against the byte total and also
         * uses half of it.
         */
        public int appCacheThresholdMB;     // 应用缓存阈值(MB)

        @Override
        public String toString() {
            return "CacheConfig{" +
                    "level=" + level +
                    ", video=" + videoCacheMB + "MB" +
                    ", image=" + imageCacheMB + "MB" +
                    ", threshold=" + appCacheThresholdMB + "MB" +
                    '}';
        }
    }

    /**
     * 存储空间信息
     */
    public static class StorageInfo {
        /**
         * The byte fields come from StatFs on the /data partition. The percentages are whole
         * numbers that add up to 100.
         */
        public long totalSize;    // 总大小（字节）
        public long usedSize;     // 已用大小（字节）
        public long freeSize;     // 剩余大小（字节）
        public int freePercent;   // 剩余百分比
        public int usedPercent;   // 已用百分比

        @Override
        public String toString() {
            // Used and total sizes go through CacheDataManager.getFormatSize for display.
            return "Storage{" +
                    CacheDataManager.getFormatSize(usedSize) + "/" +
                    CacheDataManager.getFormatSize(totalSize) +
                    " (" + usedPercent + "% used, " + freePercent + "% free)" +
                    '}';
        }
    }

    /**
     * 清理级别
     */
    public enum ClearLevel {
        /**
         * NONE is the only level for which no clear method ran.
         */
        NONE,                   // 无需清理
        /**
         * Both APP_CACHE levels clear only the video cache; they differ only in which byte limit
         * was crossed.
         */
        APP_CACHE_WARNING,      // 应用缓存预警
        APP_CACHE_CRITICAL,     // 应用缓存临界
        /**
         * WARNING and CRITICAL come from the free-space percentage and are tested before the
         * app-cache levels.
         */
        WARNING,                // 存储空间不足警告
        CRITICAL                // 存储空间严重不足
    }

    /**
     * 性能等级
     */
    public enum PerformanceLevel {
        /**
         * Decided only by total storage and RAM; nothing here looks at CPU or vendor.
         */
        HIGH,
        STANDARD,
        LOW
    }

    /**
     * 异步清理回调
     */
    public interface StorageClearCallback {
        /**
         * Called on the main thread, from onPostExecute in checkAndClearByStorageAsync.
         */
        void onResult(StorageClearResult result);
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 备份账号数据
     *
     * @param context 上下文
     * @return 账号数据的SharedPreferences对象，失败返回null
     */
    private static SharedPreferences backupAccountData(Context context) {
        // This returns the live handle for "account_data", not a copy of its contents.
        try {
            // 获取登录信息SharedPreferences
            return context.getSharedPreferences("account_data", Context.MODE_PRIVATE);
        } catch (Exception e) {
            // On failure this returns null, and resetApplication then skips the restore step.
            Log.e(TAG, "Backup account data failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 恢复账号数据（空实现）
     *
     * @param context    上下文
     * @param accountPref 备份的账号数据
     */
    private static void restoreAccountData(Context context, SharedPreferences accountPref) {
    }

    /**
     * 清理所有数据库（除了账号相关的数据库）
     *
     * @param context 上下文
     */
    private static void clearDatabases(Context context) {
        try {
            // databaseList gives names only; each name is passed to isAccountRelated unchanged.
            String[] databaseList = context.databaseList();
            if (databaseList != null) {
                for (String databaseName : databaseList) {
                    // 跳过账号相关的数据库
                    if (!isAccountRelated(databaseName)) {
                        // Deletion goes through Context.deleteDatabase, so the name must be one
                        // from databaseList.
                        context.deleteDatabase(databaseName);
                        Log.d(TAG, "Database deleted: " + databaseName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear databases failed: " + e.getMessage());
        }
    }

    /**
     * 清理所有SharedPreferences文件
     *
     * @param context 上下文
     */
    private static void clearAllSharedPreferences(Context context) {
        try {
            // The folder is dataDir/shared_prefs, and its files are deleted straight from disk
            // rather than through an Editor.
            File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory()) {
                File[] files = sharedPrefsDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only top-level entries are deleted, and a failed delete is ignored.
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear all SharedPreferences failed: " + e.getMessage());
        }
    }

    /**
     * 清理除账号外的SharedPreferences
     *
     * @param context 上下文
     */
    private static void clearSharedPreferencesExceptAccount(Context context) {
        try {
            // This is the same folder as in clearAllSharedPreferences, but with the account-name
            // filter applied.
            File sharedPrefsDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            if (sharedPrefsDir.exists() && sharedPrefsDir.isDirectory()) {
                File[] files = sharedPrefsDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String fileName = file.getName();
                        // 跳过账号相关的设置文件
                        if (!isAccountRelated(fileName)) {
                            // A file name such as "account_data.xml" matches "account" and is
                            // kept; something like "settings.xml" is deleted.
                            file.delete();
                            Log.d(TAG, "SharedPreferences deleted: " + fileName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear SharedPreferences failed: " + e.getMessage());
        }
    }

    /**
     * 清理所有内部文件
     *
     * @param context 上下文
     */
    private static void clearFilesDir(Context context) {
        try {
            // Only the children are removed, so the files dir itself remains for later writes.
            File filesDir = context.getFilesDir();
            if (filesDir != null && filesDir.isDirectory()) {
                File[] files = filesDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // deleteDir deletes files and whole subfolders; a folder that fails
                        // partway is left partly deleted.
                        deleteDir(file);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Clear files directory failed: " + e.getMessage());
        }
    }

    /**
     * 判断是否为账号相关的数据或设置
     *
     * @param name 文件名或数据库名
     * @return 是否为账号相关
     */
    private static boolean isAccountRelated(String name) {
        // A null name counts as not account-related.
        if (name == null) return false;

        // The match ignores case and looks for substrings. "UserSettings.xml" contains "user" and
        // is kept, and "author.db" matches "auth". "history.db" matches nothing and is deleted.
        String lowerName = name.toLowerCase();
        return lowerName.contains("account") ||
                lowerName.contains("login") ||
                lowerName.contains("user") ||
                lowerName.contains("token") ||
                lowerName.contains("auth") ||
                lowerName.contains("cyrano");
    }
}
