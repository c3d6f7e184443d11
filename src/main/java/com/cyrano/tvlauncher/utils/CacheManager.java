/*
 * Keeps values under string keys in two tiers: an in-memory LRU whose weight is counted in bytes,
 * and one file per key in a directory under the app's cache storage, named by the MD5 hex of the
 * key. Callers reach it through the process-wide instance from getInstance; each get, put and
 * remove takes a CacheType that picks which tier is touched, and the one-argument overloads use
 * both. Reads check memory first, fall back to disk on a miss, and with MEMORY_DISK copy a disk
 * hit back into memory. Memory writes happen on the calling thread, while disk writes, deletes and
 * clearing are queued on one background thread, so a disk read right after a put may not see the
 * new file yet. Writes of bitmaps, bytes and strings are followed by a trim that deletes the
 * oldest files by modification time.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import androidx.collection.LruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 缓存管理器
 * 支持内存缓存和磁盘缓存，默认同时使用两者
 */
public class CacheManager {
    
    // 缓存类型
    public enum CacheType {
        MEMORY_ONLY,    // 仅内存缓存
        DISK_ONLY,      // 仅磁盘缓存  
        MEMORY_DISK     // 内存+磁盘缓存
    }

    private static final String TAG = "CacheManager";
    /**
     * Set once by getInstance under the class lock; volatile so a thread that sees it non-null
     * also sees a fully built instance.
     */
    private static volatile CacheManager sInstance;
    
    // 缓存大小配置（根据设备性能调整）
    private static final int DEFAULT_MEMORY_CACHE_SIZE = 1024 * 1024 * 4;  // 4MB
    /**
     * Disk limit in bytes, 52,428,800, halved to 26,214,400 on devices MemoryManager reports as
     * low end; going over it starts a trim.
     */
    private static final long DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 50;  // 50MB
    private static final int MAX_DISK_CACHE_FILE_COUNT = 1000;
    /**
     * Name of the subdirectory created inside the external or internal cache directory.
     */
    private static final String DEFAULT_DISK_CACHE_DIR = "cache";
    // 缓冲区大小
    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024; // 8KB缓冲区
    /**
     * The application context taken in getInstance, so the long-lived instance holds no Activity.
     */
    private Context mContext;
    /**
     * Values of mixed types share one LRU; its size unit is whatever sizeOf returns, mostly bytes,
     * so its max size is a byte budget.
     */
    private LruCache<String, Object> mMemoryCache;
    /**
     * Each entry is a file here named by the hashed key, and every file in this directory counts
     * toward the disk size.
     */
    private File mDiskCacheDir;
    /**
     * Created in the constructor and shut down by release; reads do not use it and run on the
     * caller's thread.
     */
    private ExecutorService mExecutor;
    /**
     * Byte limit the trim enforces, set once in initDiskCache.
     */
    private long mMaxDiskCacheSize;

    private CacheManager(Context context) {
        mContext = context;
        // Both init methods query MemoryManager with mContext, so it must be assigned before them.
        initMemoryCache();
        initDiskCache();
        // Disk work runs on one thread, so tasks for the same key run in the order they were
        // submitted.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * 获取CacheManager单例实例
     */
    public static CacheManager getInstance(Context context) {
        // The first check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each building one.
        if (sInstance == null) {
            synchronized (CacheManager.class) {
                if (sInstance == null) {
                    // Only the first caller's context is used; contexts passed to later calls are
                    // ignored.
                    sInstance = new CacheManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 字节数组转十六进制字符串
     */
    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0-255, so byte -1 gives ff; byte 10
            // gives a, which the next line pads to 0a, so a 16-byte MD5 digest becomes 32
            // characters.
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * 获取图片大小（兼容不同API版本）
     */
    private int getBitmapSize(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // getAllocationByteCount counts the whole backing allocation, which can be larger than
            // getByteCount for a reused bitmap; earlier API levels only offer getByteCount.
            return bitmap.getAllocationByteCount();
        } else {
            return bitmap.getByteCount();
        }
    }

    /**
     * 获取磁盘缓存目录
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        String cachePath;
        // External cache is chosen when storage is mounted or cannot be removed; if
        // getExternalCacheDir still returns null, the internal cache directory is used instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = context.getExternalCacheDir();
            cachePath = externalCacheDir != null ? externalCacheDir.getPath() : context.getCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        // The returned directory may not exist yet; initDiskCache creates it.
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * 使用MD5算法生成key
     */
    private String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            // A fresh digest per call keeps calls independent, since puts and gets may come from
            // any thread.
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset; whatever characters the key has, the hex
            // name contains only 0-9 and a-f.
            mDigest.update(key.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // The fallback name is the decimal String.hashCode, which may carry a leading minus
            // sign.
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    // ===== 初始化方法 =====

    /**
     * 初始化磁盘缓存
     */
    private void initDiskCache() {
        mDiskCacheDir = getDiskCacheDir(mContext, DEFAULT_DISK_CACHE_DIR);
        // If the directory cannot be created, reads simply miss and each writer's FileOutputStream
        // throws, which its catch handles.
        if (!mDiskCacheDir.exists()) {
            mDiskCacheDir.mkdirs();
        }

        // 低端设备使用一半的磁盘缓存
        long availableSpace = MemoryManager.isLowEndDevice(mContext)
                ? DEFAULT_DISK_CACHE_SIZE / 2
                : DEFAULT_DISK_CACHE_SIZE;

        // A fixed cap, not measured free space.
        mMaxDiskCacheSize = availableSpace;
    }

    /**
     * 初始化内存缓存（根据设备性能调整大小）
     */
    private void initMemoryCache() {
        // 根据设备性能动态调整内存缓存大小
        int cacheSize = DEFAULT_MEMORY_CACHE_SIZE;
        // 4,194,304 bytes halves to 2,097,152 on low-end devices.
        if (MemoryManager.isLowEndDevice(mContext)) {
            cacheSize = cacheSize / 2; // 低端设备使用一半的缓存
        }

        // Least recently used entries are evicted once the sum of sizeOf over all entries exceeds
        // cacheSize.
        mMemoryCache = new LruCache<String, Object>(cacheSize) {
            @Override
            protected int sizeOf(String key, Object value) {
                // A 100x100 ARGB_8888 bitmap weighs 40,000; a String weighs its default-charset
                // encoded length, for example 3 for "abc".
                if (value instanceof Bitmap) {
                    return getBitmapSize((Bitmap) value);
                } else if (value instanceof byte[]) {
                    return ((byte[]) value).length;
                } else if (value instanceof String) {
                    return ((String) value).getBytes().length;
                }
                // Any other Serializable value weighs 1 whatever its real size, so such objects
                // barely use the byte budget.
                return 1; // 默认大小
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Object oldValue, Object newValue) {
                // A removed Bitmap is never recycled here, because a caller may still be drawing
                // it. It is freed once nothing references it.
            }
        };
    }

    /**
     * 从磁盘读取位图
     */
    private Bitmap readBitmapFromDisk(String key) {
        // key is already the hashed file name, not the caller's key.
        File file = new File(mDiskCacheDir, key);
        if (!file.exists()) return null;

        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file), DEFAULT_BUFFER_SIZE);
            // decodeStream returns null for a file that does not decode as an image, which callers
            // treat as a miss.
            return BitmapFactory.decodeStream(bis);
        } catch (IOException e) {
            new StringBuilder().append("readBitmapFromDisk error: ").append(key);
            // Any read failure is reported as a miss by returning null.
            return null;
        } finally {
            // Closing the buffer also closes the FileInputStream it wraps.
            closeQuietly(bis);
        }
    }

    /**
     * 从磁盘读取字节数组
     */
    private byte[] readBytesFromDisk(String key) {
        File file = new File(mDiskCacheDir, key);
        if (!file.exists()) return null;

        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file), DEFAULT_BUFFER_SIZE);
            bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            int length;
            // Copies in 8 KB chunks until read returns -1; a 20,000-byte file takes reads of
            // 8,192, 8,192 and 3,616 bytes.
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            new StringBuilder().append("readBytesFromDisk error: ").append(key);
            return null;
        } finally {
            closeQuietly(bis);
            // Closing a ByteArrayOutputStream has no effect; its bytes were already copied by
            // toByteArray.
            closeQuietly(bos);
        }
    }

    /**
     * 从磁盘读取对象
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T readObjectFromDisk(String key) {
        File file = new File(mDiskCacheDir, key);
        if (!file.exists()) return null;

        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // ObjectInputStream reads the stream header in its constructor, so an empty or
            // truncated file fails here and lands in the catch.
            ois = new ObjectInputStream(new BufferedInputStream(fis, DEFAULT_BUFFER_SIZE));
            // The cast is unchecked, so a stored type other than T surfaces as ClassCastException
            // at the caller's assignment, not inside this method.
            return (T) ois.readObject();
        } catch (Exception e) {
            new StringBuilder().append("readObjectFromDisk error: ").append(key);
            return null;
        } finally {
            closeQuietly(ois);
            // The wrappers already closed fis through ois; closing a FileInputStream a second time
            // does nothing.
            closeQuietly(fis);
        }
    }

    /**
     * 从磁盘读取字符串
     */
    private String readStringFromDisk(String key) {
        byte[] data = readBytesFromDisk(key);
        // Decodes with the default charset, the same one writeStringToDisk encodes with.
        return data != null ? new String(data) : null;
    }

    /**
     * 清理磁盘缓存（按修改时间从旧到新删除）
     */
    private void trimDiskCacheIfNeeded() {
        long currentSize = getDiskCacheSize();
        // Returns early while the directory total is within the limit, so most writes cost only
        // one listing.
        if (currentSize <= mMaxDiskCacheSize) return;

        File[] files = mDiskCacheDir.listFiles();
        if (files == null || files.length == 0) return;

        // 按修改时间排序（LRU策略）
        Arrays.sort(files, (f1, f2) -> {
            long time1 = f1.lastModified();
            long time2 = f2.lastModified();
            return time1 < time2 ? -1 : (time1 == time2 ? 0 : 1);
        });

        // Trims below the limit to leave headroom: a 52,428,800-byte limit trims to 39,321,600,
        // and 26,214,400 trims to 19,660,800.
        long targetSize = mMaxDiskCacheSize * 3 / 4; // 清理到上限的75%
        for (File file : files) {
            if (currentSize <= targetSize) break;

            // The running total drops by each file's length as it is deleted; the loop stops once
            // it reaches the target or the files run out.
            currentSize -= file.length();
            file.delete();
        }
    }

    /**
     * 将位图写入磁盘
     */
    private void writeBitmapToDisk(String key, Bitmap bitmap) {
        File file = new File(mDiskCacheDir, key);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file), DEFAULT_BUFFER_SIZE);
            // PNG is lossless, so the quality of 100 has no effect and transparency is kept.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            new StringBuilder().append("writeBitmapToDisk error: ").append(key);
            // Closing before the delete releases the file handle; the finally block closes again,
            // which does nothing.
            closeQuietly(bos);
            // The partial file is deleted so a later read does not decode a truncated image.
            file.delete();
        } finally {
            closeQuietly(bos);
        }

        // 检查磁盘缓存大小
        trimDiskCacheIfNeeded();
    }

    /**
     * 将字节数组写入磁盘
     */
    private void writeBytesToDisk(String key, byte[] data) {
        File file = new File(mDiskCacheDir, key);
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(file), DEFAULT_BUFFER_SIZE);
            bos.write(data);
            bos.flush();
        } catch (IOException e) {
            new StringBuilder().append("writeBytesToDisk error: ").append(key);
            closeQuietly(bos);
            file.delete();
        } finally {
            closeQuietly(bos);
        }

        // Runs after a failed write too; it only deletes when the total is over the limit.
        trimDiskCacheIfNeeded();
    }

    /**
     * 将对象写入磁盘
     */
    private void writeObjectToDisk(String key, Serializable value) {
        File file = new File(mDiskCacheDir, key);
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file), DEFAULT_BUFFER_SIZE));
            oos.writeObject(value);
            oos.flush();
        } catch (IOException e) {
            new StringBuilder().append("writeObjectToDisk error: ").append(key);
        } finally {
            // Closing the ObjectOutputStream also closes the buffered and file streams beneath it.
            closeQuietly(oos);
        }
    }

    /**
     * 将字符串写入磁盘
     */
    private void writeStringToDisk(String key, String data) {
        // Encoded with the platform default charset, the same one readStringFromDisk decodes with.
        writeBytesToDisk(key, data.getBytes());
    }

    /**
     * 清空所有缓存
     */
    public void clearAll() {
        // Memory is emptied at once, while the disk clear is only queued, so files may still exist
        // when this returns.
        clearMemory();
        clearDisk();
    }

    /**
     * 获取图片（内存+磁盘缓存）
     */
    public Bitmap getBitmap(String key) {
        return getBitmap(key, CacheType.MEMORY_DISK);
    }

    /**
     * 获取字节数组（内存+磁盘缓存）
     */
    public byte[] getBytes(String key) {
        return getBytes(key, CacheType.MEMORY_DISK);
    }

    /**
     * 获取缓存统计信息
     */
    public CacheStats getCacheStats() {
        CacheStats stats = new CacheStats();
        stats.memorySize = getMemoryCacheSize();
        // Both memory figures are in sizeOf units, mostly bytes, not entry counts.
        stats.memoryMaxSize = mMemoryCache.maxSize();
        stats.diskSize = getDiskCacheSize();
        stats.diskMaxSize = mMaxDiskCacheSize;

        // A second listing separate from the one in getDiskCacheSize, so a concurrent write can
        // make the size and count disagree.
        File[] files = mDiskCacheDir.listFiles();
        stats.diskFileCount = files != null ? files.length : 0;

        return stats;
    }

    /**
     * 计算磁盘缓存大小
     */
    public long getDiskCacheSize() {
        // Only direct children are counted; listFiles returns null for a missing directory, which
        // gives 0.
        File[] files = mDiskCacheDir.listFiles();
        long size = 0;
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * 获取对象（内存+磁盘缓存）
     */
    public <T extends Serializable> T getObject(String key) {
        return getObject(key, CacheType.MEMORY_DISK);
    }

    /**
     * 获取字符串（内存+磁盘缓存）
     */
    public String getString(String key) {
        return getString(key, CacheType.MEMORY_DISK);
    }

    /**
     * 释放资源
     */
    public void release() {
        clearMemory();
        // Tasks already queued still run; after this, any put, remove or clearDisk that reaches
        // execute throws RejectedExecutionException, while getInstance keeps returning this
        // instance.
        if (mExecutor != null && !mExecutor.isShutdown()) {
            mExecutor.shutdown();
        }
    }

    /**
     * 移除指定缓存
     */
    public void remove(String key) {
        remove(key, CacheType.MEMORY_DISK);
    }

    /**
     * 获取图片（指定缓存类型）
     */
    public Bitmap getBitmap(String key, CacheType cacheType) {
        // 优先从内存缓存读取
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            // A value of another type under the key is treated as a miss, and a recycled bitmap is
            // skipped so disk is tried instead.
            Object cachedValue = mMemoryCache.get(key);
            if (cachedValue instanceof Bitmap) {
                Bitmap bitmap = (Bitmap) cachedValue;
                if (!bitmap.isRecycled()) {
                    return bitmap;
                }
            }
        }

        // 从磁盘缓存读取
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            // The key is hashed the same way the put hashed it, so both map to the same file.
            Bitmap bitmap = readBitmapFromDisk(hashKeyForDisk(key));
            // 如果是MEMORY_DISK类型且从磁盘读取到了数据，放入内存缓存
            if (bitmap != null && cacheType == CacheType.MEMORY_DISK) {
                // Promotes the disk hit so the next read skips the decode.
                mMemoryCache.put(key, bitmap);
            }
            return bitmap;
        }

        // Reached on a MEMORY_ONLY miss, or when cacheType is null.
        return null;
    }

    /**
     * 获取字节数组（指定缓存类型）
     */
    public byte[] getBytes(String key, CacheType cacheType) {
        // 优先从内存缓存读取
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            Object cachedValue = mMemoryCache.get(key);
            if (cachedValue instanceof byte[]) {
                // The cached array itself is returned, not a copy, so changing it changes the
                // cached entry.
                return (byte[]) cachedValue;
            }
        }

        // 从磁盘缓存读取
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            byte[] data = readBytesFromDisk(hashKeyForDisk(key));
            // 如果是MEMORY_DISK类型且从磁盘读取到了数据，放入内存缓存
            if (data != null && cacheType == CacheType.MEMORY_DISK) {
                mMemoryCache.put(key, data);
            }
            return data;
        }

        return null;
    }

    /**
     * 获取对象（指定缓存类型）
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getObject(String key, CacheType cacheType) {
        // 优先从内存缓存读取
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            Object cachedValue = mMemoryCache.get(key);
            if (cachedValue != null) {
                try {
                    // Any non-null memory entry is returned, whatever put stored it, so a value
                    // from putString comes back here as a String.
                    return (T) cachedValue;
                } catch (ClassCastException e) {
                    new StringBuilder().append("ClassCastException for key: ").append(key);
                }
            }
        }

        // 从磁盘缓存读取
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            T object = readObjectFromDisk(hashKeyForDisk(key));
            // 如果是MEMORY_DISK类型且从磁盘读取到了数据，放入内存缓存
            if (object != null && cacheType == CacheType.MEMORY_DISK) {
                // Promotes the deserialized object into memory, where sizeOf weighs it as 1.
                mMemoryCache.put(key, object);
            }
            return object;
        }

        return null;
    }

    /**
     * 获取字符串（指定缓存类型）
     */
    public String getString(String key, CacheType cacheType) {
        // 优先从内存缓存读取
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            Object cachedValue = mMemoryCache.get(key);
            if (cachedValue instanceof String) {
                return (String) cachedValue;
            }
        }

        // 从磁盘缓存读取
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            // Any file under this key decodes as text, including one written by putBytes.
            String data = readStringFromDisk(hashKeyForDisk(key));
            // 如果是MEMORY_DISK类型且从磁盘读取到了数据，放入内存缓存
            if (data != null && cacheType == CacheType.MEMORY_DISK) {
                mMemoryCache.put(key, data);
            }
            return data;
        }

        return null;
    }

    /**
     * 存放图片（内存+磁盘缓存）
     */
    public void putBitmap(String key, Bitmap bitmap) {
        putBitmap(key, bitmap, CacheType.MEMORY_DISK);
    }

    /**
     * 存放字节数组（内存+磁盘缓存）
     */
    public void putBytes(String key, byte[] data) {
        putBytes(key, data, CacheType.MEMORY_DISK);
    }

    /**
     * 存放图片（指定缓存类型）
     */
    public void putBitmap(String key, Bitmap bitmap, CacheType cacheType) {
        // 内存缓存
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            // Memory is updated on the calling thread before the disk write is queued, so a get
            // right after a put finds the value in memory; androidx LruCache throws
            // NullPointerException for a null key or value, here and in the other puts.
            mMemoryCache.put(key, bitmap);
        }

        // 磁盘缓存
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            final String diskKey = hashKeyForDisk(key);
            // The bitmap is captured by reference and compressed later on the disk thread, so it
            // must not be recycled or changed before that task runs.
            mExecutor.execute(() -> writeBitmapToDisk(diskKey, bitmap));
        }
    }

    /**
     * 存放对象（内存+磁盘缓存）
     */
    public void putObject(String key, Serializable value) {
        putObject(key, value, CacheType.MEMORY_DISK);
    }

    /**
     * 存放字符串（内存+磁盘缓存）
     */
    public void putString(String key, String data) {
        putString(key, data, CacheType.MEMORY_DISK);
    }

    /**
     * 存放字节数组（指定缓存类型）
     */
    public void putBytes(String key, byte[] data, CacheType cacheType) {
        // 内存缓存
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            mMemoryCache.put(key, data);
        }

        // 磁盘缓存
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            final String diskKey = hashKeyForDisk(key);
            // The array is captured, not copied, so changes the caller makes before the task runs
            // end up in the file.
            mExecutor.execute(() -> writeBytesToDisk(diskKey, data));
        }
    }

    /**
     * 存放对象（指定缓存类型）
     */
    public void putObject(String key, Serializable value, CacheType cacheType) {
        // 内存缓存
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            mMemoryCache.put(key, value);
        }

        // 磁盘缓存
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            final String diskKey = hashKeyForDisk(key);
            // Serialization happens later on the disk thread, so the object's state at that time
            // is what gets written.
            mExecutor.execute(() -> writeObjectToDisk(diskKey, value));
        }
    }

    /**
     * 存放字符串（指定缓存类型）
     */
    public void putString(String key, String data, CacheType cacheType) {
        // 内存缓存
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            mMemoryCache.put(key, data);
        }

        // 磁盘缓存
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            final String diskKey = hashKeyForDisk(key);
            // Goes through writeBytesToDisk, so string files are trimmed like byte files.
            mExecutor.execute(() -> writeStringToDisk(diskKey, data));
        }
    }

    /**
     * 移除缓存（指定缓存类型）
     */
    public void remove(String key, CacheType cacheType) {
        // 内存缓存
        if (cacheType == CacheType.MEMORY_ONLY || cacheType == CacheType.MEMORY_DISK) {
            // Memory removal is immediate; the file delete is queued behind pending writes for the
            // same key, so a put followed by a remove ends with no file.
            mMemoryCache.remove(key);
        }

        // 磁盘缓存
        if (cacheType == CacheType.DISK_ONLY || cacheType == CacheType.MEMORY_DISK) {
            final String diskKey = hashKeyForDisk(key);
            mExecutor.execute(() -> {
                // The exists check only avoids a needless delete call.
                File file = new File(mDiskCacheDir, diskKey);
                if (file.exists()) {
                    file.delete();
                }
            });
        }
    }

    /**
     * 安静关闭流
     */
    private void closeQuietly(Closeable closeable) {
        // Null is accepted because a stream stays null when its constructor threw.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 忽略关闭异常
            }
        }
    }

    /**
     * 清空内存缓存
     */
    public void clearMemory() {
        // evictAll calls entryRemoved for each entry, which frees nothing itself.
        mMemoryCache.evictAll();
    }

    /**
     * 获取内存缓存大小
     */
    public long getMemoryCacheSize() {
        // The sum of sizeOf weights, mostly bytes, not an entry count.
        return mMemoryCache.size();
    }

    /**
     * 清空磁盘缓存
     */
    public void clearDisk() {
        // Queued behind pending writes, so files from earlier puts are removed too; puts made
        // after this call survive.
        mExecutor.execute(() -> {
            File[] files = mDiskCacheDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
        });
    }

    /**
     * Snapshot of sizes filled by getCacheStats; its fields are not updated afterwards.
     */
    public static class CacheStats {
        public long memorySize;
        public long memoryMaxSize;
        public long diskSize;
        public long diskMaxSize;
        public int diskFileCount;

        @Override
        public String toString() {
            // Integer division floors each value: 39,321,600 disk bytes shows as 37 MB and
            // 2,097,152 memory bytes as 2048 KB.
            return String.format("Memory: %d/%d KB, Disk: %d/%d MB, Files: %d",
                    memorySize / 1024, memoryMaxSize / 1024,
                    diskSize / 1024 / 1024, diskMaxSize / 1024 / 1024,
                    diskFileCount);
        }
    }

}
