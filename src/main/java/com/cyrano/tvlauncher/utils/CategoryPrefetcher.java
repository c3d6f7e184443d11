/*
 * Warms category data and wallpaper images ahead of use. preload starts the wallpaper path at once
 * and, after a 300 ms per-type delay, sends a POST whose parsed response is stored in
 * CategoryDataCache. prefetchWallpaper resolves a type's image URL from a small in-memory map or
 * from a typepic request. ensureWallpaperOnDisk then downloads that image through Glide on one
 * low-priority background thread. Pending main-looper callbacks are tracked so cancelAll can drop
 * them, and sets of in-flight types and URLs keep the same work from running twice at once.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.cyrano.tvlauncher.application.MyVolley;
import com.cyrano.tvlauncher.domain.HomeCategoryResponse;
import com.cyrano.tvlauncher.domain.TypepicResponse;
import com.cyrano.tvlauncher.network.GsonRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryPrefetcher {

    private static final String TAG = "CategoryPrefetcher";
    /**
     * Quiet period per category type before its data request starts; a later preload call for the
     * same type restarts it.
     */
    private static final long PRELOAD_DELAY_MS = 300L;
    /**
     * Gap between successive startup wallpaper prefetches, added on top of a 5000 ms initial
     * delay.
     */
    private static final long WALLPAPER_PRELOAD_INTERVAL_MS = 2500L;
    /**
     * Age in ms (five minutes) after which isWallpaperStale reports a cached URL as stale; stale
     * URLs are still returned by getCachedWallpaperUrl.
     */
    private static final long WALLPAPER_STALE_MS = 300_000L;
    private static final int WALLPAPER_CACHE_MAX = 8;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Category types whose data request is currently in flight, guarded by locking on the set
     * itself.
     */
    private static final Set<String> PREFETCHING = new HashSet<>();
    /**
     * One pending delayed task per type. preload, the task itself and cancelAll read and write it
     * without a lock.
     */
    private static final Map<String, Runnable> PENDING_TASKS = new HashMap<>();
    /**
     * Startup wallpaper tasks that have not fired yet; each removes itself when it runs, so
     * cancelAll only touches queued ones.
     */
    private static final Set<Runnable> PENDING_PRELOAD_TASKS = new HashSet<>();
    /**
     * Image URLs queued or downloading, so repeated calls for the same URL start only one
     * download.
     */
    private static final Set<String> WALLPAPER_PRELOADING = new HashSet<>();
    /**
     * A single worker thread, so wallpaper downloads run one after another rather than in
     * parallel.
     */
    private static final ExecutorService WALLPAPER_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * One-shot guard for preloadWallpapersForStartup. Nothing here resets it, so cancelAll does
     * not re-arm startup preloading.
     */
    private static volatile boolean STARTUP_PRELOAD_DONE = false;

    private static class WallpaperUrlEntry {
        String url;
        long insertTime;

        WallpaperUrlEntry(String url, long insertTime) {
            this.url = url;
            this.insertTime = insertTime;
        }
    }

    /**
     * Access-ordered like CategoryDataCache: lookups move a key to the tail, and the head is the
     * least recently used entry.
     */
    private static final LinkedHashMap<String, WallpaperUrlEntry> WALLPAPER_URLS = new LinkedHashMap<>(8, 0.75f, true);

    public static void cacheWallpaperUrl(String typeEn, String typePicUrl) {
        if (typeEn == null || typeEn.length() == 0 || typePicUrl == null || typePicUrl.length() == 0) {
            return;
        }
        synchronized (WALLPAPER_URLS) {
            WALLPAPER_URLS.put(typeEn, new WallpaperUrlEntry(typePicUrl, System.currentTimeMillis()));
            // Drops entries from the head until at most eight remain. For example, putting a ninth
            // type removes whichever type was read or written longest ago.
            while (WALLPAPER_URLS.size() > WALLPAPER_CACHE_MAX) {
                String oldestKey = null;
                for (String key : WALLPAPER_URLS.keySet()) {
                    oldestKey = key;
                    break;
                }
                if (oldestKey == null) {
                    break;
                }
                WALLPAPER_URLS.remove(oldestKey);
            }
        }
    }

    public static void cancelAll() {
        // Only callbacks still queued on the handler are removed. Requests already on the Volley
        // queue and downloads already on the executor keep going.
        for (Runnable task : PENDING_TASKS.values()) {
            MAIN_HANDLER.removeCallbacks(task);
        }
        PENDING_TASKS.clear();
        synchronized (PENDING_PRELOAD_TASKS) {
            for (Runnable task : PENDING_PRELOAD_TASKS) {
                MAIN_HANDLER.removeCallbacks(task);
            }
            PENDING_PRELOAD_TASKS.clear();
        }
    }

    public static void ensureWallpaperOnDisk(final Context context, final String imageUrl) {
        if (context == null || imageUrl == null || imageUrl.length() == 0) {
            return;
        }
        // The application context is kept because the download runs later on the executor thread,
        // after this call returns.
        final Context appCtx = context.getApplicationContext();
        if (!canPreloadWallpaperImage(appCtx)) {
            return;
        }
        // Checking and adding under one lock stops two callers with the same URL from both
        // enqueueing a download.
        synchronized (WALLPAPER_PRELOADING) {
            if (WALLPAPER_PRELOADING.contains(imageUrl)) {
                return;
            }
            WALLPAPER_PRELOADING.add(imageUrl);
        }
        WALLPAPER_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The priority set below stays on the shared worker thread, so every later
                // download also runs at the lowest priority.
                try {
                    // 把工作线程优先级降到最低，让出 CPU
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                    int screenWidth = appCtx.getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = appCtx.getResources().getDisplayMetrics().heightPixels;
                    // downloadOnly fetches the file into Glide's disk cache without decoding it
                    // for display. get blocks this worker until the download finishes or throws,
                    // and any failure lands in the catch below.
                    Glide.with(appCtx).downloadOnly().load(imageUrl).into(screenWidth, screenHeight).get();
                    Logger.d(TAG, "壁纸已预热到磁盘: " + imageUrl);
                } catch (Exception e) {
                    Logger.d(TAG, "壁纸预热失败(静默): " + imageUrl);
                } finally {
                    // Removing the URL in finally lets a failed download be tried again on the
                    // next call.
                    synchronized (WALLPAPER_PRELOADING) {
                        WALLPAPER_PRELOADING.remove(imageUrl);
                    }
                }
            }
        });
    }

    private static boolean canPreloadWallpaperImage(Context context) {
        return context != null;
    }

    public static String getCachedWallpaperUrl(String typeEn) {
        if (typeEn == null || typeEn.length() == 0) {
            return null;
        }
        synchronized (WALLPAPER_URLS) {
            WallpaperUrlEntry entry = WALLPAPER_URLS.get(typeEn);
            if (entry == null) {
                return null;
            }
            String url = entry.url;
            return (url == null || url.length() == 0) ? null : url;
        }
    }

    public static boolean isWallpaperStale(String typeEn) {
        if (typeEn == null || typeEn.length() == 0) {
            return false;
        }
        synchronized (WALLPAPER_URLS) {
            WallpaperUrlEntry entry = WALLPAPER_URLS.get(typeEn);
            if (entry == null) {
                return false;
            }
            // This lookup also counts as an access and moves the type to the tail of the map.
            return System.currentTimeMillis() - entry.insertTime > WALLPAPER_STALE_MS;
        }
    }

    public static void prefetchWallpaper(final Context appContext, final String typeEn) {
        if (appContext == null || typeEn == null || typeEn.length() == 0) {
            return;
        }

        // A cached URL skips the network and only makes sure the image file is on disk; staleness
        // is not checked here.
        String cachedUrl = getCachedWallpaperUrl(typeEn);
        if (cachedUrl != null) {
            ensureWallpaperOnDisk(appContext.getApplicationContext(), cachedUrl);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        // Both URL segments are read from stored preferences and passed through Rc4.decry_RC4 with
        // the shared key, then joined around the api.php path.
        urlBuilder.append(Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(appContext, "Api_url", ""), PrefKeys.SHARED_KEY))
                .append("/api.php/")
                .append(Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(appContext, "BASE_HOST", ""), PrefKeys.SHARED_KEY))
                .append("/typepic?type=")
                .append(typeEn)
                .append("&scene=home");

        // 1 = POST
        GsonRequest<TypepicResponse> request = new GsonRequest<TypepicResponse>(1, urlBuilder.toString(), TypepicResponse.class,
                new Response.Listener<TypepicResponse>() {
                    @Override
                    public void onResponse(TypepicResponse response) {
                        // A response without a picture URL is ignored. Nothing gets cached, so the
                        // next call asks the server again.
                        if (response != null && response.getTypePic() != null && response.getTypePic().length() != 0) {
                            cacheWallpaperUrl(typeEn, response.getTypePic());
                            ensureWallpaperOnDisk(appContext.getApplicationContext(), response.getTypePic());
                            Logger.d(TAG, "壁纸预取成功: " + typeEn);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d(TAG, "壁纸预取失败(静默): " + typeEn);
                    }
                }) {
            // Volley calls getParams when it builds the request body, so the time and key fields
            // are taken at send time rather than when the request object was created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                // If encryption throws, the data field is left out, but the remaining fields are
                // still sent.
                try {
                    data.put("data", AES.encrypt_Aes(
                            SignUtils.encode(PrefKeys.PAYLOAD_KEY),
                            SignUtils.encode(PrefKeys.SHARED_KEY),
                            PrefKeys.PAYLOAD_KEY));
                } catch (Exception e) {
                    Logger.e("捕获异常", e);
                }
                data.put("sign", Base64.encodeToString(Utils.strRot13(PrefKeys.PAYLOAD_KEY).getBytes(), 0));
                String time = GetTimeStamp.timeStamp();
                data.put("time", time);
                // key is derived from the same time string that is sent in the time field.
                data.put("key", Rc4.encry_RC4_string(time, time));
                data.put("os", Integer.toString(Build.VERSION.SDK_INT));
                data.put("type", typeEn);
                return data;
            }
        };
        // The tag groups these requests so the request queue can cancel them together.
        request.setTag("wallpaper_prefetch");
        request.setCacheTtl(300000L, 1800000L);
        MyVolley.getRequestQueue().add(request);
    }

    public static void preload(final Context appContext, final String typeEn) {
        if (appContext == null || typeEn == null || typeEn.length() == 0) {
            return;
        }

        // The wallpaper path runs for every valid type, including LIVE and types whose data is
        // already cached.
        prefetchWallpaper(appContext.getApplicationContext(), typeEn);

        if ("LIVE".equals(typeEn)) {
            return;
        }

        // Cached data, stale or not, stops a new data request from being made.
        if (CategoryDataCache.get(typeEn) != null) {
            return;
        }

        // Replacing the queued task debounces per type. Calling preload for one type at 0 and 200
        // ms gives a single startPrefetch at 500 ms, while other types keep their own tasks.
        Runnable existing = PENDING_TASKS.get(typeEn);
        if (existing != null) {
            MAIN_HANDLER.removeCallbacks(existing);
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Clearing the map entry first means it never holds a task that has already run.
                PENDING_TASKS.remove(typeEn);
                startPrefetch(appContext.getApplicationContext(), typeEn);
            }
        };
        PENDING_TASKS.put(typeEn, task);
        MAIN_HANDLER.postDelayed(task, PRELOAD_DELAY_MS);
    }

    /**
     * 启动时按间隔逐个预热全部分类的壁纸（只执行一次）
     */
    public static void preloadWallpapersForStartup(final Context context, List<String> typeEnList) {
        if (context == null || typeEnList == null || typeEnList.isEmpty()) {
            return;
        }
        if (STARTUP_PRELOAD_DONE) {
            return;
        }
        // The flag is set before the list is filtered, so a call with only null or empty types
        // still uses up the one-shot.
        STARTUP_PRELOAD_DONE = true;
        final Context appCtx = context.getApplicationContext();
        List<String> validTypes = new ArrayList<>();
        for (String t : typeEnList) {
            if (t != null && t.length() > 0) {
                validTypes.add(t);
            }
        }
        if (validTypes.isEmpty()) {
            return;
        }
        final long initialDelayMs = 5000L;
        Logger.d(TAG, "启动预热全部分类壁纸(间隔调度), 共" + validTypes.size() + "个");
        synchronized (PENDING_PRELOAD_TASKS) {
            for (int i = 0; i < validTypes.size(); i++) {
                final String typeEn = validTypes.get(i);
                // For example, three valid types fire at 5000, 7500 and 10000 ms after this call.
                final long delay = initialDelayMs + (long) i * WALLPAPER_PRELOAD_INTERVAL_MS;
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // this refers to the anonymous Runnable, so the task drops its own entry
                        // before fetching.
                        PENDING_PRELOAD_TASKS.remove(this);
                        prefetchWallpaper(appCtx, typeEn);
                    }
                };
                PENDING_PRELOAD_TASKS.add(task);
                MAIN_HANDLER.postDelayed(task, delay);
            }
        }
    }

    private static void startPrefetch(final Context appContext, final String typeEn) {
        // The cache is checked again because it may have been filled during the 300 ms delay.
        if (CategoryDataCache.get(typeEn) != null) {
            return;
        }

        // Marks the type as in flight so an overlapping call returns early; both listeners below
        // clear the mark.
        synchronized (PREFETCHING) {
            if (PREFETCHING.contains(typeEn)) {
                return;
            }
            PREFETCHING.add(typeEn);
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(appContext, "Api_url", ""), PrefKeys.SHARED_KEY))
                .append("/api.php/")
                .append(Rc4.decry_RC4(SharePreferenceDataUtil.getSharedStringData(appContext, "BASE_HOST", ""), PrefKeys.SHARED_KEY))
                .append("/top?type=")
                .append(typeEn);

        Logger.d(TAG, "预取分类数据: " + typeEn);

        // 1 = POST
        GsonRequest<HomeCategoryResponse> request = new GsonRequest<HomeCategoryResponse>(1, urlBuilder.toString(), HomeCategoryResponse.class,
                new Response.Listener<HomeCategoryResponse>() {
                    @Override
                    public void onResponse(HomeCategoryResponse response) {
                        synchronized (PREFETCHING) {
                            PREFETCHING.remove(typeEn);
                        }
                        // A null response leaves the cache empty, so a later preload will request
                        // this type again.
                        if (response != null) {
                            CategoryDataCache.put(typeEn, response);
                            Logger.d(TAG, "预取成功: " + typeEn);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        synchronized (PREFETCHING) {
                            PREFETCHING.remove(typeEn);
                        }
                        Logger.d(TAG, "预取失败(静默): " + typeEn);
                    }
                }) {
            // Unlike the wallpaper request, this one sends an Authorization header, read from
            // preferences and passed through Rc4.decry_RC4.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", Rc4.decry_RC4(
                        SharePreferenceDataUtil.getSharedStringData(appContext, "Authorization", ""),
                        PrefKeys.SHARED_KEY));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                try {
                    data.put("data", AES.encrypt_Aes(
                            SignUtils.encode(PrefKeys.PAYLOAD_KEY),
                            SignUtils.encode(PrefKeys.SHARED_KEY),
                            PrefKeys.PAYLOAD_KEY));
                } catch (Exception e) {
                    Logger.e("捕获异常", e);
                }

                data.put("sign", Base64.encodeToString(Utils.strRot13(PrefKeys.PAYLOAD_KEY).getBytes(), 0));
                String time = GetTimeStamp.timeStamp();
                data.put("time", time);
                data.put("key", Rc4.encry_RC4_string(time, time));
                data.put("os", Integer.toString(Build.VERSION.SDK_INT));
                // Style carries the home theme value from HomeTheme as it stands when the body is
                // built.
                data.put("Style", String.valueOf(HomeTheme.getCurrentStyle(appContext)));
                data.put("type", typeEn);
                return data;
            }
        };
        request.setTag("category_prefetch");
        request.setCacheTtl(300000L, 1800000L);

        MyVolley.getRequestQueue().add(request);
    }

    private CategoryPrefetcher() {
    }
}
