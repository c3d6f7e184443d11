package com.cyrano.tvlauncher.application;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/** The app's one Volley queue and image loader, built on first use from the application context. */
public class MyVolley {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built as Volley.newRequestQueue builds it on Android 2.3 and later, without naming
            // the Apache HttpClient that newer Android no longer has.
            File cacheDir = new File(MyApplication.getAppContext().getCacheDir(), "volley");
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public static synchronized ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
        }
        return imageLoader;
    }

    /** Decoded bitmaps by URL, least recently used out first; an eighth of the heap holds a few 1920x1080 backgrounds. */
    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapCache() {
            super((int) (Runtime.getRuntime().maxMemory() / 8));
        }

        @Override
        protected int sizeOf(String url, Bitmap bitmap) {
            return bitmap.getByteCount();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
