package com.cyrano.tvlauncher.glide;

import Ou300780Oo0O.O8u3007oO8u3007o8_2;

import android.content.Context;

import com.bumptech.glide.ILil_2;
import com.bumptech.glide.Oo0_2;
import com.bumptech.glide.integration.okhttp3.IL1Iii_2;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.u3007oO_2;
import com.bumptech.glide.u3007Ooo_2;
import com.cyrano.tvlauncher.utils.AppCacheManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Oo_2;

public class TvGlideModule extends O8u3007oO8u3007o8_2 {

    private static final String TAG = "TvGlideModule";

    /**
     * A value of 0 means "not yet computed". The size is worked out on the first applyOptions call
     * and then kept for the life of the process.
     */
    private static long DISK_CACHE_SIZE = 0;

    @Override
    public void applyOptions(Context context, ILil_2 builder) {
        if (DISK_CACHE_SIZE == 0) {
            // The 1024L factors make the multiplication long, so large MB values cannot overflow
            // int. Example: 250 MB gives 262,144,000 bytes.
            DISK_CACHE_SIZE = AppCacheManager.getCacheConfig(context).imageCacheMB * 1024L * 1024L;
        }

        int memoryCacheSize = PerformanceConfig.getMemoryCacheSize(context);
        int bitmapPoolSize = PerformanceConfig.getBitmapPoolSize(context);

        builder.I1I(new LruResourceCache(memoryCacheSize));

        builder.IL1Iii(new LruBitmapPool(bitmapPoolSize));

        builder.〇O8(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE));

        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        if (PerformanceConfig.useRgb565()) {
            builder.ILil(new u3007oO_2().format(DecodeFormat.PREFER_RGB_565));
        }
        
        android.util.Log.d(TAG, "Glide configured: " + 
            (PerformanceConfig.isAndroid4() ? "Android 4.x (酷秒TV策略)" : "Android 5+ (绿豆策略)"));
        // Integer division rounds down. Example: 25,165,824 bytes is logged as 24MB.
        android.util.Log.d(TAG, "Memory=" + (memoryCacheSize / 1024 / 1024) + "MB, " +
            "Multiplier=" + PerformanceConfig.getSizeMultiplier());
    }

    @Override
    public void registerComponents(Context context, u3007Ooo_2 glide, Oo0_2 registry) {
        // All three timeouts are read as seconds by the builder calls below.
        int connectTimeout = PerformanceConfig.getConnectTimeout();
        int readTimeout = PerformanceConfig.getReadTimeout();
        int writeTimeout = PerformanceConfig.getWriteTimeout();
        
        Oo_2 client = new Oo_2.IL1Iii_2()
            .〇Ooo(connectTimeout, TimeUnit.SECONDS)
            .〇O8(readTimeout, TimeUnit.SECONDS)
            .I1I(writeTimeout, TimeUnit.SECONDS)
            .IL1Iii();

        // GlideUrl loads that produce an InputStream go through this OkHttp client, so they use
        // the timeouts above.
        registry.oo0〇OO〇O8(GlideUrl.class, InputStream.class, 
            new IL1Iii_2.O8u3007oO8u3007o8_2(client));
        
        android.util.Log.d(TAG, "OkHttp configured: connect=" + connectTimeout + "s, " +
            "read=" + readTimeout + "s, write=" + writeTimeout + "s");
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false tells Glide not to look for module declarations in the manifest.
        return false;
    }
}
