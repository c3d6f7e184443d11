package com.cyrano.tvlauncher.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyrano.tvlauncher.LoopbackImageServer;
import com.cyrano.tvlauncher.glide.GlideApp;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundResourceCacheTest {

    @After
    public void tearDownGlide() {
        GlideApp.tearDown();
    }

    /** Each result is "width x height from-cache", or the error text. */
    private static BackgroundResourceCache.ImageResourceCallback into(List<String> results) {
        return new BackgroundResourceCache.ImageResourceCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean fromCache) {
                results.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " " + fromCache);
            }

            @Override
            public void onError(String error) {
                results.add(error);
            }
        };
    }

    @Test
    public void keepsAndDecodesABackground() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BackgroundResourceCache cache = BackgroundResourceCache.getInstance(app);
        List<String> results = new ArrayList<>();
        try (LoopbackImageServer server = new LoopbackImageServer(64, 36, Color.BLUE)) {
            String url = server.url("/background.png");
            cache.getImageResource(url, into(results));
            LoopbackImageServer.idleUntil(() -> results.size() == 1);
            assertEquals("64x36 false", results.get(0));
            assertEquals(true, cache.isCached(url));
            // Kept in memory: the second ask is answered at once.
            cache.getImageResource(url, into(results));
            assertEquals("64x36 true", results.get(1));

            // A full-HD background saved on disk earlier is decoded near 960x540.
            String saved = server.url("/saved.jpg");
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(saved.getBytes())) {
                name.append(String.format("%02x", b));
            }
            Bitmap fullHd = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "bg_cache/" + name + ".jpg"))) {
                fullHd.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            cache.getImageResource(saved, into(results));
            LoopbackImageServer.idleUntil(() -> results.size() == 3);
            assertEquals("960x540 true", results.get(2));
            assertEquals(1, server.userAgents.size());
        }
    }
}
