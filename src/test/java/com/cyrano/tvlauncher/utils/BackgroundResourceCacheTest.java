/*
 * Checks BackgroundResourceCache in two steps. First, a downloaded image is reported with its size
 * and then answered from memory on a second request. Second, a file placed in bg_cache under the
 * cache's own naming is decoded at reduced size without any network fetch. Callbacks append
 * strings to a list, and the test waits on the list's length. Glide is torn down after each test.
 */
package com.cyrano.tvlauncher.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;

import com.cyrano.tvlauncher.AboutActivityTest;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.glide.GlideApp;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundResourceCacheTest {

    /**
     * Static, so the test can count how often each path was requested.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @After
    public void tearDownGlide() {
        GlideApp.tearDown();
    }

    /** Each result is "width x height from-cache", or the error text. */
    private static BackgroundResourceCache.ImageResourceCallback into(List<String> results) {
        // Callbacks may arrive later, on the cache's own schedule; waiting for the list to reach a
        // given size tells the test how many have come.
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
        // The stand-in server's solid blue 64x36 image.
        String path = "/img/64x36/0000ff.png";
        String url = app.getString(R.string.server_url) + path;
        cache.getImageResource(url, into(results));
        // The first request needs a download, so the test waits for it.
        AboutActivityTest.await(() -> results.size() == 1);
        assertEquals("64x36 false", results.get(0));
        assertEquals(true, cache.isCached(url));
        // Kept in memory: the second ask is answered at once.
        cache.getImageResource(url, into(results));
        // No wait: the second request must call back before getImageResource returns, with
        // fromCache true.
        assertEquals("64x36 true", results.get(1));

        // A full-HD background saved on disk earlier is decoded near 960x540.
        String saved = app.getString(R.string.server_url) + "/saved.jpg";
        // The file name is the lower-case hex MD5 of the URL's bytes, two digits per byte (16
        // bytes, 32 characters). The cache must find the file under exactly this name.
        StringBuilder name = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(saved.getBytes())) {
            name.append(String.format("%02x", b));
        }
        // A 1920x1080 bitmap is expected back as 960x540, halved on each side.
        Bitmap fullHd = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "bg_cache/" + name + ".jpg"))) {
            fullHd.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        cache.getImageResource(saved, into(results));
        AboutActivityTest.await(() -> results.size() == 3);
        // fromCache is true because the image came from the disk file.
        assertEquals("960x540 true", results.get(2));
        // The blue image was fetched once in all, and /saved.jpg never: the disk file answered
        // that request.
        assertEquals(1, server.userAgents(path).size());
        assertEquals(0, server.userAgents("/saved.jpg").size());
    }
}
