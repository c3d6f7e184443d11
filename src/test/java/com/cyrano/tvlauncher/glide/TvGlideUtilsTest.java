package com.cyrano.tvlauncher.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.LoopbackImageServer;
import com.cyrano.tvlauncher.utils.AppCacheManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvGlideUtilsTest {

    @After
    public void tearDownGlide() {
        GlideApp.tearDown();
    }

    private static ImageView posterView(Context context) {
        ImageView view = new ImageView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(60, 90));
        return view;
    }

    private static boolean showsRed(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }

    @Test
    public void loadsThroughTheAppGlideModule() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        try (LoopbackImageServer server = new LoopbackImageServer(60, 90, Color.RED)) {
            ImageView first = posterView(app);
            TvGlideUtils.load(app, server.url("/poster.png"), first);
            LoopbackImageServer.idleUntil(() -> showsRed(first));

            // TvGlideModule's OkHttp client fetched it, its pool size is in force, managers are GlideRequests.
            assertTrue(server.userAgents.get(0), server.userAgents.get(0).startsWith("okhttp/"));
            assertEquals(PerformanceConfig.getBitmapPoolSize(app), Glide.get(app).getBitmapPool().getMaxSize());
            assertTrue(Glide.with(app) instanceof GlideRequests);
            // The disk cache sits where AppCacheManager measures it.
            assertTrue(AppCacheManager.getCacheSummary(app).glideCacheSize > 0);

            // The memory cache answers a second poster at once, with no second fetch.
            ImageView second = posterView(app);
            TvGlideUtils.load(app, server.url("/poster.png"), second);
            assertTrue(showsRed(second));
            assertEquals(1, server.userAgents.size());
        }
    }
}
