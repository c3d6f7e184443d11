/*
 * Configures Glide for the app when Glide initialises. It sets memory, bitmap-pool and disk cache
 * sizes from AppCacheManager and PerformanceConfig, and optionally switches the default decode
 * format to RGB_565. It also routes GlideUrl loading through an OkHttp client that uses the
 * configured timeouts.
 */
package com.cyrano.tvlauncher.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.cyrano.tvlauncher.utils.AppCacheManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class TvGlideModule extends AppGlideModule {

    private static final String TAG = "TvGlideModule";

    /**
     * Static, so the disk size is computed from the cache config once per process. Later calls
     * reuse it even if that config changes.
     */
    private static long DISK_CACHE_SIZE = 0;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        if (DISK_CACHE_SIZE == 0) {
            // The long factor keeps the byte math in long. For example, 100 MB gives 104,857,600
            // bytes.
            DISK_CACHE_SIZE = AppCacheManager.getCacheConfig(context).imageCacheMB * 1024L * 1024L;
        }

        int memoryCacheSize = PerformanceConfig.getMemoryCacheSize(context);
        int bitmapPoolSize = PerformanceConfig.getBitmapPoolSize(context);

        builder.setMemoryCache(new LruResourceCache(memoryCacheSize));

        builder.setBitmapPool(new LruBitmapPool(bitmapPoolSize));

        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));

        if (PerformanceConfig.useRgb565()) {
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. The setting is applied
            // as a default, so individual requests can still override it.
            builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
        }
        
        android.util.Log.d(TAG, "Glide configured: " + 
            (PerformanceConfig.isAndroid4() ? "Android 4.x (酷秒TV策略)" : "Android 5+ (绿豆策略)"));
        // The memory cache size is in bytes, and the log converts it to whole megabytes.
        android.util.Log.d(TAG, "Memory=" + (memoryCacheSize / 1024 / 1024) + "MB, " +
            "Multiplier=" + PerformanceConfig.getSizeMultiplier());
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        int connectTimeout = PerformanceConfig.getConnectTimeout();
        int readTimeout = PerformanceConfig.getReadTimeout();
        int writeTimeout = PerformanceConfig.getWriteTimeout();
        
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .build();

        // Replaces the default network loader for GlideUrl with one that uses this OkHttp client,
        // so its timeouts, which are given in seconds, apply to every image fetch.
        registry.replace(GlideUrl.class, InputStream.class, 
            new OkHttpUrlLoader.Factory(client));
        
        android.util.Log.d(TAG, "OkHttp configured: connect=" + connectTimeout + "s, " +
            "read=" + readTimeout + "s, write=" + writeTimeout + "s");
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Tells Glide not to scan the manifest for legacy GlideModule entries, so only this
        // module's settings apply.
        return false;
    }
}
