/*
 * Writes files of known sizes into the cache directory's exo and bg_cache folders, plus one loose
 * file. It checks how the cache summary formats each size, then clears all app caches and checks
 * that the sizes drop to zero and the loose file is deleted.
 */
package com.cyrano.tvlauncher.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyrano.tvlauncher.glide.GlideApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCacheManagerTest {

    @After
    public void tearDownGlide() {
        GlideApp.tearDown();
    }

    private static File write(File file, int bytes) throws IOException {
        // Creates missing folders first and fills the file with zero bytes, so only its length
        // matters.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void reportsAndClearsTheCacheSizes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // 3 * 1024 * 1024 = 3145728 bytes, which the summary shows as 3.00MB.
        write(new File(app.getCacheDir(), "exo/video.bin"), 3 * 1024 * 1024);
        // 1536 bytes is 1.5 * 1024, shown as 1.50KB.
        write(new File(app.getCacheDir(), "bg_cache/background.jpg"), 1536);
        File other = write(new File(app.getCacheDir(), "other.tmp"), 100);

        String summary = AppCacheManager.getCacheSummary(app).toString();
        // image=0B, since this test loads nothing through Glide.
        assertTrue(summary, summary.contains("exo=3.00MB, bg=1.50KB, image=0B"));

        AppCacheManager.clearAllAppCache(app);
        summary = AppCacheManager.getCacheSummary(app).toString();
        assertTrue(summary, summary.contains("exo=0B, bg=0B"));
        // other.tmp sits outside the measured folders, yet it is still removed by
        // clearAllAppCache.
        assertFalse(other.exists());
    }
}
