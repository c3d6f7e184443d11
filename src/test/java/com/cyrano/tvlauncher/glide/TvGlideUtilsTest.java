/*
 * Checks that an image loaded through TvGlideUtils goes through the app's own Glide setup. A solid
 * red poster is fetched from the StubServer into an ImageView, and then the test checks the client
 * that fetched it, the bitmap pool size, the request manager type and the disk cache size. A
 * second load of the same URL must show the image at once without another request reaching the
 * server. The server starts once for the class, and GlideApp.tearDown runs after each test.
 */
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
import com.cyrano.tvlauncher.AboutActivityTest;
import com.cyrano.tvlauncher.R;
import com.cyrano.tvlauncher.utils.AppCacheManager;
import com.cyrano.tvlauncher.utils.PerformanceConfig;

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
public class TvGlideUtilsTest {

    /**
     * Kept so the test can read back the User-Agents the server recorded for a path, and so count
     * the fetches.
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

    private static ImageView posterView(Context context) {
        ImageView view = new ImageView(context);
        // A fixed 60x90 size gives Glide a definite target size, the same as the poster's.
        view.setLayoutParams(new ViewGroup.LayoutParams(60, 90));
        return view;
    }

    private static boolean showsRed(ImageView view) {
        // Returns false until a BitmapDrawable has been set, so await keeps polling while the load
        // is still in flight.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre pixel is sampled; for the 60x90 poster that is (30, 45).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }

    @Test
    public void loadsThroughTheAppGlideModule() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stand-in server's solid red 60x90 poster.
        String path = "/img/60x90/ff0000.png";
        ImageView first = posterView(app);
        TvGlideUtils.load(app, app.getString(R.string.server_url) + path, first);
        AboutActivityTest.await(() -> showsRed(first));

        // TvGlideModule's OkHttp client fetched it, its pool size is in force, managers are GlideRequests.
        List<String> userAgents = server.userAgents(path);
        // The User-Agent itself is the failure message, so a failed run shows which client made
        // the request.
        assertTrue(userAgents.get(0), userAgents.get(0).startsWith("okhttp/"));
        assertEquals(PerformanceConfig.getBitmapPoolSize(app), Glide.get(app).getBitmapPool().getMaxSize());
        assertTrue(Glide.with(app) instanceof GlideRequests);
        // The disk cache sits where AppCacheManager measures it.
        assertTrue(AppCacheManager.getCacheSummary(app).glideCacheSize > 0);

        // The memory cache answers a second poster at once, with no second fetch.
        ImageView second = posterView(app);
        TvGlideUtils.load(app, app.getString(R.string.server_url) + path, second);
        // No await here: the memory cache must set the drawable during the load call itself.
        assertTrue(showsRed(second));
        // The count is still 1, so the second view was served without another fetch.
        assertEquals(1, server.userAgents(path).size());
    }
}
