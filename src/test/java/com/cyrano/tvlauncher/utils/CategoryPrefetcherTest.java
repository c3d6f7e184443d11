package com.cyrano.tvlauncher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cyrano.tvlauncher.domain.FilterButton;
import com.cyrano.tvlauncher.domain.HomeCategoryResponse;
import com.cyrano.tvlauncher.domain.RecommendInfo;
import com.cyrano.tvlauncher.domain.TopicVideo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The home screen's prefetch of a category page and its wallpaper, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPrefetcherTest {

    @BeforeClass
    public static void startServer() {
        StubServer.start();
    }

    @Test
    public void preloadCachesTheCategoryPageAndItsWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CategoryPrefetcher.preload(app, "MOVIE");
        CategoryPrefetcher.preload(app, "LIVE");
        // The prefetch waits 300 ms on the main looper, whose clock moves only when the test moves it.
        for (int i = 0; i < 400 && (CategoryDataCache.get("MOVIE") == null || CategoryPrefetcher.getCachedWallpaperUrl("MOVIE") == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }

        // The stand-in's three films: by hits in the recommendations, by score in the second topic.
        HomeCategoryResponse page = CategoryDataCache.get("MOVIE");
        List<String> recommended = new ArrayList<>();
        for (RecommendInfo item : page.getData()) recommended.add(item.getTjinfo() + " " + item.getHits());
        assertEquals(List.of("极速追踪 120000", "星海拾光 98000", "回声小镇 45000"), recommended);
        List<String> byScore = new ArrayList<>();
        for (TopicVideo video : page.getTopics().get(1).getVideos()) byScore.add(video.getTitle() + " " + video.getScore());
        assertEquals(List.of("星海拾光 8.6", "回声小镇 7.9", "极速追踪 7.2"), byScore);
        List<String> filters = new ArrayList<>();
        for (FilterButton button : page.getFilterButtons()) filters.add(button.getFilterClass());
        assertEquals(List.of("科幻", "剧情", "动作"), filters);
        assertTrue(CategoryPrefetcher.getCachedWallpaperUrl("MOVIE").endsWith("/img/960x540/8e44ad.png"));
        // Live has no category page to prefetch.
        assertNull(CategoryDataCache.get("LIVE"));
    }
}
