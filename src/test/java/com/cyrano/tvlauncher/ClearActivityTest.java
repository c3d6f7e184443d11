/*
 * Writes a file into the cache folder before the clear-cache screen is set up, so the size label
 * the screen builds on creation already includes it. It then clicks clear and checks that the file
 * is deleted, the total cache size is zero and the label shows the zero form. Glide is torn down
 * after each test.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.cyrano.tvlauncher.glide.GlideApp;
import com.cyrano.tvlauncher.utils.AppCacheManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClearActivityTest {

    @After
    public void tearDownGlide() {
        // Resets Glide's shared instance so that each test starts with a fresh one.
        GlideApp.tearDown();
    }

    @Test
    public void showsTheCacheSizeAndClearsIt() throws Exception {
        // get() without setup() only constructs the screen; it is used here just to reach
        // getCacheDir before any size is read.
        ClearActivity activity = Robolectric.buildActivity(ClearActivity.class).get();
        File video = new File(activity.getCacheDir(), "exo/video.bin");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 2 * 1024 * 1024 = 2,097,152 zero bytes. The next check uses >= because other cache
            // files may add to the total.
            out.write(new byte[2 * 1024 * 1024]);
        }
        activity = Robolectric.buildActivity(ClearActivity.class).setup().get();
        TextView size = activity.findViewById(R.id.tv_cache_size);
        assertEquals("当前缓存：" + AppCacheManager.getFormatCacheSize(activity), size.getText().toString());
        assertTrue(size.getText().toString(), AppCacheManager.getTotalCacheSize(activity) >= video.length());

        activity.findViewById(R.id.btn_clear).performClick();
        assertFalse(video.exists());
        assertEquals(0, AppCacheManager.getTotalCacheSize(activity));
        assertEquals("当前缓存：0B", size.getText().toString());
    }
}
