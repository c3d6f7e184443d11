/*
 * Preloads images ahead of display by turning list items into URLs, filtering out unusable ones,
 * and handing each batch to a shared three-thread pool after a priority-based delay. Inside a
 * batch, URLs are fetched one at a time through TvGlideUtils.preload with a 30 ms gap. The batch
 * tasks share a per-URL in-flight flag map, a concurrency counter guarded by this object's monitor
 * with wait/notifyAll, and success/failure totals. All of that state lives in one lazily created
 * singleton.
 */
package com.cyrano.tvlauncher.glide;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImagePreloadManager {
    private static final String TAG = "ImagePreloadManager";
    
    /**
     * Double-checked locking needs volatile so that no other thread sees a partly built instance.
     */
    private static volatile ImagePreloadManager sInstance;
    
    private static final int MAX_CONCURRENT_PRELOADS = 5;
    
    /**
     * Keys are never removed except by cancelAllPreloads, so a finished URL stays in the map with
     * its flag false.
     */
    private final Map<String, AtomicBoolean> mPreloadingUrls = new HashMap<>();
    
    private int mTotalPreloaded = 0;
    private int mTotalFailed = 0;
    /**
     * The count of slots taken through waitForConcurrencySlot and not yet released; it is read and
     * written only while holding this object's monitor.
     */
    private int mCurrentConcurrentCount = 0;
    
    private final ExecutorService mPreloadExecutor;

    public enum PreloadPriority {
        HIGH,
        NORMAL,
        LOW
    }

    public interface UrlExtractor<T> {
        String extractUrl(T item);
    }

    private ImagePreloadManager() {
        mPreloadExecutor = Executors.newFixedThreadPool(3);
    }

    public static ImagePreloadManager getInstance() {
        if (sInstance == null) {
            synchronized (ImagePreloadManager.class) {
                if (sInstance == null) {
                    sInstance = new ImagePreloadManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * For currentIndex 1, range 2 and size 10, start is 0 and end is 4, so items 0, 2 and 3 are
     * queued and the current item is skipped. The batch starts 200 ms later.
     */
    public <T> void preloadAdjacentItems(Context context, List<T> items, int currentIndex, int range, UrlExtractor<T> extractor) {
        if (items.isEmpty() || currentIndex < 0 || currentIndex >= items.size()) {
            return;
        }

        int start = Math.max(0, currentIndex - range);
        int end = Math.min(items.size(), currentIndex + range + 1);
        
        List<String> urls = new ArrayList<>();
        for (int i = start; i < end; i++) {
            if (i == currentIndex) continue;
            
            T item = items.get(i);
            String url = extractUrl(item, extractor);
            if (!isUrlInvalid(url)) {
                urls.add(url);
            }
        }
        
        if (!urls.isEmpty()) {
            Log.d(TAG, "Preloading adjacent items: " + urls.size() + " images (position=" + currentIndex + ", range=" + range + ")");
            batchPreloadWithPriority(context, urls, 200);
        }
    }

    public <T> void preloadPageImages(Context context, List<T> items, UrlExtractor<T> extractor, PreloadPriority priority) {
        if (items == null || items.isEmpty()) {
            return;
        }
        
        List<String> urls = new ArrayList<>();
        for (T item : items) {
            String url = extractUrl(item, extractor);
            if (!isUrlInvalid(url)) {
                urls.add(url);
            }
        }
        
        if (urls.isEmpty()) {
            return;
        }
        
        Log.d(TAG, "Preloading page: " + urls.size() + " images with priority: " + priority);
        
        // HIGH starts the batch at once, NORMAL after 100 ms and LOW after 500 ms.
        switch (priority) {
            case HIGH:
                batchPreloadWithPriority(context, urls, 0);
                break;
            case NORMAL:
                batchPreloadWithPriority(context, urls, 100);
                break;
            case LOW:
                batchPreloadWithPriority(context, urls, 500);
                break;
        }
    }

    public void preloadSingleImage(Context context, String url, PreloadPriority priority) {
        if (isUrlInvalid(url)) {
            return;
        }
        
        List<String> urls = new ArrayList<>();
        urls.add(url);
        
        // HIGH matches no case and keeps the delay at 0.
        int delay = 0;
        switch (priority) {
            case NORMAL:
                delay = 100;
                break;
            case LOW:
                delay = 500;
                break;
        }
        
        batchPreloadWithPriority(context, urls, delay);
    }

    private <T> String extractUrl(T item, UrlExtractor<T> extractor) {
        if (extractor != null) {
            return extractor.extractUrl(item);
        }
        
        if (item != null) {
            String url = item.toString();
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return url;
            }
        }
        
        return null;
    }

    private void batchPreloadWithPriority(Context context, List<String> urls, int initialDelay) {
        // The delay runs on a pool thread, so callers never block. With three threads, a fourth
        // batch waits in the executor queue behind the others.
        mPreloadExecutor.execute(() -> {
            try {
                if (initialDelay > 0) {
                    Thread.sleep(initialDelay);
                }
                
                int successCount = 0;
                int failCount = 0;
                
                for (String url : urls) {
                    // A URL whose flag is still set by another batch is skipped, not waited for.
                    // The current batch then never records it as a success or a failure.
                    if (isAlreadyPreloading(url)) {
                        continue;
                    }
                    
                    waitForConcurrencySlot();
                    
                    markAsPreloading(url);
                    
                    try {
                        TvGlideUtils.preload(context.getApplicationContext(), url);
                        successCount++;
                        synchronized (ImagePreloadManager.this) {
                            mTotalPreloaded++;
                        }
                        Log.v(TAG, "✓ Preloaded: " + truncateUrl(url));
                    } catch (Exception e) {
                        failCount++;
                        synchronized (ImagePreloadManager.this) {
                            mTotalFailed++;
                        }
                        Log.w(TAG, "✗ Preload failed: " + truncateUrl(url));
                    } finally {
                        releaseConcurrencySlot();
                        markAsFinished(url);
                    }
                    
                    Thread.sleep(30);
                }
                
                Log.d(TAG, "Batch preload complete: " + successCount + " success, " + failCount + " failed");
                
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private synchronized boolean isAlreadyPreloading(String url) {
        AtomicBoolean flag = mPreloadingUrls.get(url);
        return flag != null && flag.get();
    }

    private synchronized void markAsPreloading(String url) {
        AtomicBoolean flag = mPreloadingUrls.get(url);
        if (flag == null) {
            flag = new AtomicBoolean(false);
            mPreloadingUrls.put(url, flag);
        }
        flag.set(true);
    }

    private synchronized void markAsFinished(String url) {
        AtomicBoolean flag = mPreloadingUrls.get(url);
        if (flag != null) {
            flag.set(false);
        }
    }

    private synchronized void waitForConcurrencySlot() {
        // wait releases the monitor, so releaseConcurrencySlot can run and call notifyAll to wake
        // this loop for a recheck.
        while (mCurrentConcurrentCount >= MAX_CONCURRENT_PRELOADS) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        mCurrentConcurrentCount++;
    }

    private synchronized void releaseConcurrencySlot() {
        mCurrentConcurrentCount--;
        notifyAll();
    }

    /**
     * Only clears the in-flight flags and the pending count. Batches that are queued or running go
     * on, and markAsFinished then finds no flag.
     */
    public void cancelAllPreloads() {
        synchronized (this) {
            mPreloadingUrls.clear();
        }
    }

    public String getStatistics() {
        synchronized (this) {
            // Success rate example: 3 preloaded and 1 failed gives 75.0%. With no attempts, the 0
            // branch avoids dividing by zero.
            return String.format(
                "Preload Stats:\n" +
                "- Total preloaded: %d\n" +
                "- Total failed: %d\n" +
                "- Success rate: %.1f%%\n" +
                "- Current concurrent: %d/%d\n" +
                "- Pending URLs: %d",
                mTotalPreloaded,
                mTotalFailed,
                mTotalPreloaded + mTotalFailed > 0 ? 
                    (100.0 * mTotalPreloaded / (mTotalPreloaded + mTotalFailed)) : 0,
                mCurrentConcurrentCount,
                MAX_CONCURRENT_PRELOADS,
                mPreloadingUrls.size()
            );
        }
    }

    private boolean isUrlInvalid(String url) {
        // The string "null" is rejected even with surrounding spaces, but "about:blank" only as an
        // exact match.
        return url == null || url.isEmpty() || "null".equals(url.trim()) || "about:blank".equals(url);
    }

    private String truncateUrl(String url) {
        if (url == null) return "null";
        // Keeps log lines short: a 120-character URL prints as its first 80 characters plus "...".
        return url.length() > 80 ? url.substring(0, 80) + "..." : url;
    }

    /**
     * The concurrency counter and the flag map are not touched.
     */
    public synchronized void resetStatistics() {
        mTotalPreloaded = 0;
        mTotalFailed = 0;
    }
}
