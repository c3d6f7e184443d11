package videocache;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.cache.Cache;

/**
 * The app's owner of ExoPlayer's video cache (the cache folder "exo"). AppCacheManager releases it
 * before that folder is deleted.
 */
public final class VideoCacheManager {

    private VideoCacheManager() { }

    /**
     * Releases the given cache and closes its database; a null part is left alone.
     */
    public static synchronized void release(Context context, Cache cache,
                                            ExoDatabaseProvider databaseProvider) {
        if (cache != null) {
            cache.release();
        }
        if (databaseProvider != null) {
            databaseProvider.close();
        }
    }
}
