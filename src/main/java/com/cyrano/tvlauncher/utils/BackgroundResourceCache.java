/*
 * Caches background images and videos on memory maps and in a bg_cache folder under the app cache
 * directory, with keys and file names both made from an MD5 of the URL. An image request checks
 * the bitmap map, then decodes the disk file on a worker pool, and otherwise downloads through
 * Glide, converts the result to a Bitmap, saves it as JPEG and keeps it in memory. A video request
 * returns a local path when one exists, or else the remote URL, and only downloadVideoResource
 * fetches the file over HttpURLConnection. Requests that find a pending DownloadTask for the same
 * key join it, and that task is removed and its callbacks run on the main thread. Each successful
 * save runs cleanupCache, which deletes the oldest files to bring the count and total size back
 * under their limits.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 背景资源缓存管理器
 * 用于缓存图片和视频资源
 */
public class BackgroundResourceCache {
    
    /**
     * Log tag passed to Logger in every message below.
     */
    private static final String TAG = "BackgroundResourceCache";
    
    // 缓存目录名称
    private static final String CACHE_DIR = "bg_cache";
    
    // 最大缓存大小（100MB）
    private static final long MAX_CACHE_SIZE = 100 * 1024 * 1024;
    
    // 最大缓存文件数
    private static final int MAX_CACHE_FILES = 20;
    
    /**
     * Lazily created singleton, set only inside the synchronized getInstance.
     */
    private static BackgroundResourceCache instance;
    /**
     * Holds the application context, so the singleton does not keep the Context it was created
     * with alive.
     */
    private final Context context;
    /**
     * Three worker threads shared by disk decoding, bitmap conversion and saving, and video
     * streaming.
     */
    private final ExecutorService executor;
    /**
     * Background work posts results here, so every callback and every removal from
     * downloadingTasks after a download runs on the main thread.
     */
    private final Handler mainHandler;
    
    // 内存缓存
    private final Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();
    /**
     * Maps a cache key to the absolute path of a downloaded video file.
     */
    private final Map<String, String> videoPathCache = new ConcurrentHashMap<>();
    
    // 下载任务映射（防止重复下载）
    private final Map<String, DownloadTask> downloadingTasks = new HashMap<>();
    
    private BackgroundResourceCache(Context context) {
        this.context = context.getApplicationContext();
        // Fixed pool, so a fourth concurrent job waits in the queue until a thread is free.
        this.executor = Executors.newFixedThreadPool(3);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 获取单例实例
     */
    public static synchronized BackgroundResourceCache getInstance(Context context) {
        // Only the first caller's context is used, and later Context arguments are ignored.
        if (instance == null) {
            instance = new BackgroundResourceCache(context);
        }
        return instance;
    }
    
    /**
     * 获取图片资源（带缓存）
     * @param url 图片URL
     * @param callback 回调
     */
    public void getImageResource(String url, ImageResourceCallback callback) {
        // Invalid input is reported synchronously on the caller's thread.
        if (url == null || url.isEmpty()) {
            callback.onError("URL为空");
            return;
        }
        
        // The key is the cache file name, for example 32 hex characters plus ".jpg", which lets
        // cleanupCache evict memory entries by file name.
        String cacheKey = getCacheKey(url);
        
        // 检查内存缓存
        if (bitmapCache.containsKey(cacheKey)) {
            Logger.d(TAG, "图片从内存缓存获取: " + url);
            callback.onSuccess(bitmapCache.get(cacheKey), true);
            return;
        }
        
        File cacheFile = getCacheFile(url);
        
        // 检查磁盘缓存
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Logger.d(TAG, "图片从磁盘缓存加载: " + cacheFile.getAbsolutePath());
            executor.execute(() -> {
                try {
                    // Decodes with a requested size of 960 by 540 through ImageDecodeUtils, off
                    // the main thread.
                    final Bitmap bitmap = ImageDecodeUtils.decodeSampledBitmapFromFile(
                            cacheFile.getAbsolutePath(), 960, 540);
                    if (bitmap != null) {
                        // 缓存到内存
                        bitmapCache.put(cacheKey, bitmap);
                        mainHandler.post(() -> callback.onSuccess(bitmap, true));
                    } else {
                        // 缓存文件损坏，重新下载
                        cacheFile.delete();
                        // The download is started from the main thread because downloadingTasks is
                        // also read and written there.
                        mainHandler.post(() -> downloadImage(url, cacheKey, cacheFile, callback));
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "加载缓存图片失败: " + e.getMessage());
                    // An exception during decoding also falls back to a fresh download, and
                    // saveBitmapToFile later overwrites the file.
                    mainHandler.post(() -> downloadImage(url, cacheKey, cacheFile, callback));
                }
            });
            return;
        }
        
        // 需要下载
        if (downloadingTasks.containsKey(cacheKey)) {
            // 已有下载任务，添加回调
            Logger.d(TAG, "图片正在下载中，添加回调: " + url);
            // The callback is queued on the running task and fires when that download succeeds or
            // fails.
            downloadingTasks.get(cacheKey).addCallback(callback);
            return;
        }
        
        downloadImage(url, cacheKey, cacheFile, callback);
    }
    
    /**
     * 获取视频资源（带缓存）
     * @param url 视频URL
     * @param callback 回调
     */
    public void getVideoResource(String url, VideoResourceCallback callback) {
        if (url == null || url.isEmpty()) {
            callback.onError("URL为空");
            return;
        }
        
        String cacheKey = getCacheKey(url);
        
        // 检查内存缓存
        if (videoPathCache.containsKey(cacheKey)) {
            // The stored path is checked again on disk, because cleanupCache or clearAllCache may
            // have deleted the file, and a missing file falls through.
            String cachedPath = videoPathCache.get(cacheKey);
            File file = new File(cachedPath);
            if (file.exists() && file.length() > 0) {
                Logger.d(TAG, "视频从内存缓存获取: " + cachedPath);
                callback.onSuccess(cachedPath, true);
                return;
            }
        }
        
        // 需要下载
        if (downloadingTasks.containsKey(cacheKey)) {
            // 已有下载任务，添加回调
            Logger.d(TAG, "视频正在下载中，添加回调: " + url);
            // The caller is notified when the pending download finishes, not now.
            downloadingTasks.get(cacheKey).addVideoCallback(callback);
            return;
        }
        
        // 检查磁盘缓存
        File cacheFile = getCacheFile(url);
        // If there is no file either, the remote URL itself is returned with fromCache false, and
        // this method never starts a download.
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Logger.d(TAG, "视频从磁盘缓存获取: " + cacheFile.getAbsolutePath());
            // Promotes a disk hit into the path map so the next call skips this lookup.
            videoPathCache.put(cacheKey, cacheFile.getAbsolutePath());
            callback.onSuccess(cacheFile.getAbsolutePath(), true);
            return;
        }
        
        // 直接返回原始URL
        callback.onSuccess(url, false);
    }
    
    /**
     * 检查资源是否已缓存
     */
    public boolean isCached(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        
        String cacheKey = getCacheKey(url);
        
        // 检查内存缓存
        if (bitmapCache.containsKey(cacheKey) || videoPathCache.containsKey(cacheKey)) {
            return true;
        }
        
        // 检查磁盘缓存
        File cacheFile = getCacheFile(url);
        // Same non-empty file rule as the getters use.
        return cacheFile.exists() && cacheFile.length() > 0;
    }
    
    /**
     * 下载图片
     */
    private void downloadImage(final String url, final String cacheKey, final File cacheFile, 
                               final ImageResourceCallback callback) {
        Logger.d(TAG, "开始下载图片: " + url);
        // Checked again here because the disk fallbacks in getImageResource reach this method
        // without the earlier pending check.
        DownloadTask existing = downloadingTasks.get(cacheKey);
        if (existing != null) {
            existing.addCallback(callback);
            return;
        }
        
        // 创建下载任务
        final DownloadTask task = new DownloadTask();
        // The task is registered before Glide starts, so requests that arrive during the load join
        // it instead of starting another.
        downloadingTasks.put(cacheKey, task);
        task.addCallback(callback);
        
        // 使用Glide下载
        Glide.with(context)
                .load(url)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, 
                                               Transition<? super Drawable> transition) {
                        // Glide delivers the resource on the main thread, so conversion, the JPEG
                        // write and cleanup are moved to the executor.
                        executor.execute(() -> {
                            try {
                                // 转换为Bitmap并保存
                                final Bitmap bitmap = drawableToBitmap(resource);
                                if (bitmap != null) {
                                    // 缓存到内存
                                    bitmapCache.put(cacheKey, bitmap);
                                    
                                    // 保存到磁盘
                                    saveBitmapToFile(bitmap, cacheFile);
                                    
                                    // 清理旧缓存
                                    cleanupCache();
                                    
                                    // 通知成功
                                    mainHandler.post(() -> {
                                        // Removing the task and notifying in one main-thread step
                                        // means each task reports once, and later requests start a
                                        // new download.
                                        DownloadTask pending = downloadingTasks.remove(cacheKey);
                                        if (pending != null) {
                                            pending.notifySuccess(bitmap, false);
                                        }
                                    });
                                } else {
                                    // A null bitmap goes to the catch block so the waiting
                                    // callbacks get an error.
                                    throw new Exception("Bitmap转换失败");
                                }
                            } catch (Exception e) {
                                Logger.e(TAG, "下载图片失败: " + e.getMessage());
                                mainHandler.post(() -> {
                                    DownloadTask pending = downloadingTasks.remove(cacheKey);
                                    if (pending != null) {
                                        pending.notifyError("下载失败: " + e.getMessage());
                                    }
                                });
                            }
                        });
                    }
                    
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // Glide failures skip the executor and notify every waiting image callback
                        // with a fixed message.
                        Logger.e(TAG, "Glide加载图片失败: " + url);
                        mainHandler.post(() -> {
                            DownloadTask pending = downloadingTasks.remove(cacheKey);
                            if (pending != null) {
                                pending.notifyError("加载失败");
                            }
                        });
                    }
                });
    }
    
    /**
     * Drawable转Bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, with no copy made.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        
        // Drawables without an intrinsic size, such as a ColorDrawable that reports -1, are drawn
        // on a 1920 by 1080 canvas.
        if (width <= 0 || height <= 0) {
            width = 1920;
            height = 1080;
        }
        
        // At four bytes per pixel, a 1920 by 1080 bitmap takes 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * 保存Bitmap到文件
     */
    private void saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Always written as JPEG at quality 90 whatever the source format, and JPEG keeps no
            // alpha.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            // Runs in finally, so the stream is closed even when compress or flush throws.
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * 获取缓存文件
     */
    private File getCacheFile(String url) {
        File dir = getCacheDir();
        String fileName = getCacheFileName(url);
        return new File(dir, fileName);
    }
    
    /**
     * 获取缓存目录
     */
    private File getCacheDir() {
        // Lives under the app's cache directory, so the system may also delete these files.
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }
    
    /**
     * 获取缓存键
     */
    private String getCacheKey(String url) {
        // Keys and file names are the same string, and cleanupCache depends on that.
        return getCacheFileName(url);
    }
    
    /**
     * 获取缓存文件名
     */
    private String getCacheFileName(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(url.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two lowercase hex characters, so the 16-byte MD5 gives
                // a 32-character name.
                sb.append(String.format("%02x", b));
            }
            
            // 添加扩展名
            if (url.endsWith(".mp4") || url.endsWith(".mkv") || url.endsWith(".avi")) {
                sb.append(".mp4");
            } else if (url.endsWith(".gif")) {
                sb.append(".gif");
            } else {
                sb.append(".jpg");
            }
            
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the decimal hashCode with no extension, which can be negative,
            // for example "-12345".
            return String.valueOf(url.hashCode());
        }
    }
    
    /**
     * 清理旧缓存
     */
    private void cleanupCache() {
        File cacheDir = getCacheDir();
        File[] files = cacheDir.listFiles();
        // While there are 20 or fewer files nothing is deleted, however large they are.
        if (files == null || files.length <= MAX_CACHE_FILES) {
            return;
        }
        
        // 按修改时间排序
        Arrays.sort(files, (f1, f2) -> {
            long time1 = f1.lastModified();
            long time2 = f2.lastModified();
            return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
        });
        
        // 计算总大小
        long totalSize = 0;
        for (File file : files) {
            totalSize += file.length();
        }
        
        // 删除最旧的文件
        int deletedCount = 0;
        for (File file : files) {
            // Stops once both limits hold; for example, 23 files totalling 80 MB lose their 3
            // oldest files.
            if (files.length - deletedCount <= MAX_CACHE_FILES && totalSize <= MAX_CACHE_SIZE) {
                break;
            }
            
            long fileSize = file.length();
            // If a delete fails, the count and size stay unchanged and the loop moves on to the
            // next file.
            if (file.delete()) {
                deletedCount++;
                totalSize -= fileSize;
                
                // 从内存缓存中移除
                String fileName = file.getName();
                // Because the file name is the key, both memory maps drop the entry; the Bitmap
                // object is only removed from the map, not recycled.
                bitmapCache.remove(fileName);
                videoPathCache.remove(fileName);
            }
        }
        
        if (deletedCount > 0) {
            Logger.d(TAG, "清理缓存，删除 " + deletedCount + " 个旧文件");
        }
    }
    
    /**
     * 清除所有缓存
     */
    public void clearAllCache() {
        // 清除内存缓存
        bitmapCache.clear();
        // Both memory maps are emptied before the files are deleted.
        videoPathCache.clear();
        
        // 清除磁盘缓存
        File cacheDir = getCacheDir();
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // downloadingTasks is left unchanged, so a download still running can write its
                // file again after this.
                file.delete();
            }
        }
        
        Logger.d(TAG, "已清除所有缓存");
    }
    
    /**
     * 下载视频
     */
    public void downloadVideoResource(String url, VideoResourceCallback callback) {
        if (url == null || url.isEmpty()) {
            callback.onError("URL为空");
            return;
        }
        
        String cacheKey = getCacheKey(url);
        File cacheFile = getCacheFile(url);
        
        // 检查是否正在下载
        if (downloadingTasks.containsKey(cacheKey)) {
            downloadingTasks.get(cacheKey).addVideoCallback(callback);
            return;
        }
        
        // 检查是否已存在
        if (cacheFile.exists() && cacheFile.length() > 0) {
            Logger.d(TAG, "视频已缓存: " + cacheFile.getAbsolutePath());
            videoPathCache.put(cacheKey, cacheFile.getAbsolutePath());
            callback.onSuccess(cacheFile.getAbsolutePath(), true);
            return;
        }
        
        Logger.d(TAG, "开始下载视频: " + url);
        
        // 创建下载任务
        DownloadTask task = new DownloadTask();
        // Registered before the worker starts, so getVideoResource and repeated calls join this
        // task.
        downloadingTasks.put(cacheKey, task);
        task.addVideoCallback(callback);
        
        // 使用HttpURLConnection下载
        executor.execute(() -> {
            HttpURLConnection connection = null;
            InputStream input = null;
            FileOutputStream output = null;
            
            try {
                URL videoUrl = new URL(url);
                connection = (HttpURLConnection) videoUrl.openConnection();
                // Allows 10 seconds to connect and 30 seconds between reads.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                
                int responseCode = connection.getResponseCode();
                // Any status other than 200 is thrown as an IOException and goes to the failure
                // path.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    input = connection.getInputStream();
                    output = new FileOutputStream(cacheFile);
                    
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytesRead = 0;
                    
                    // Streams in 8 KB chunks straight into the final cache file, with no temporary
                    // file.
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                    }
                    
                    output.flush();
                    
                    Logger.d(TAG, "视频下载完成: " + cacheFile.getAbsolutePath() + ", 大小: " + totalBytesRead + " bytes");
                    
                    // 更新缓存记录
                    videoPathCache.put(cacheKey, cacheFile.getAbsolutePath());
                    
                    // 清理旧缓存
                    cleanupCache();
                    
                    // 通知成功
                    final String localPath = cacheFile.getAbsolutePath();
                    mainHandler.post(() -> {
                        DownloadTask pending = downloadingTasks.remove(cacheKey);
                        if (pending != null) {
                            pending.notifyVideoSuccess(localPath, false);
                        }
                    });
                } else {
                    throw new IOException("HTTP错误码: " + responseCode);
                }
            } catch (Exception e) {
                Logger.e(TAG, "下载视频失败: " + e.getMessage());
                // 删除不完整的文件
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
                // Passes the exception to the posted lambda so its message reaches the callbacks.
                final Exception error = e;
                mainHandler.post(() -> {
                    DownloadTask pending = downloadingTasks.remove(cacheKey);
                    if (pending != null) {
                        pending.notifyVideoError("下载失败: " + error.getMessage());
                    }
                });
            } finally {
                // Closes input, then output, then disconnects, and an IOException from an earlier
                // close skips the later steps.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                    if (connection != null) connection.disconnect();
                } catch (IOException e) {
                    // ignore
                }
            }
        });
    }
    
    /**
     * 下载任务
     */
    private class DownloadTask {
        /**
         * Keeps image and video callbacks apart: image downloads call only the notify methods for
         * images, and video downloads only the notifyVideo methods.
         */
        private final List<ImageResourceCallback> imageCallbacks = new ArrayList<>();
        private final List<VideoResourceCallback> videoCallbacks = new ArrayList<>();
        
        public void addCallback(ImageResourceCallback callback) {
            imageCallbacks.add(callback);
        }

        public void addVideoCallback(VideoResourceCallback callback) {
            videoCallbacks.add(callback);
        }

        /**
         * Runs on the main thread and passes the same Bitmap instance to every waiting callback.
         */
        public void notifySuccess(Bitmap bitmap, boolean fromCache) {
            for (ImageResourceCallback callback : imageCallbacks) {
                callback.onSuccess(bitmap, fromCache);
            }
        }

        public void notifyError(String error) {
            for (ImageResourceCallback callback : imageCallbacks) {
                callback.onError(error);
            }
        }
        
        public void notifyVideoSuccess(String localPath, boolean fromCache) {
            for (VideoResourceCallback callback : videoCallbacks) {
                callback.onSuccess(localPath, fromCache);
            }
        }
        
        public void notifyVideoError(String error) {
            for (VideoResourceCallback callback : videoCallbacks) {
                callback.onError(error);
            }
        }
    }
    
    /**
     * 图片资源回调
     */
    public interface ImageResourceCallback {
        /**
         * fromCache is true for memory or disk hits and false after a fresh download.
         */
        void onSuccess(Bitmap bitmap, boolean fromCache);
        void onError(String error);
    }
    
    /**
     * 视频资源回调
     */
    public interface VideoResourceCallback {
        /**
         * From getVideoResource, localPath can be the remote URL itself, and in that case
         * fromCache is false.
         */
        void onSuccess(String localPath, boolean fromCache);
        void onError(String error);
    }
}
