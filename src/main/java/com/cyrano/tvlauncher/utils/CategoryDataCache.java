/*
 * Keeps parsed category responses in memory, keyed by category type, so a category can be shown
 * from an earlier fetch instead of waiting for the network. Entries sit in an access-ordered map
 * capped at twelve. Reads, staleness checks and writes all lock on the class. A stale entry is
 * still returned by get, so callers decide when to refresh.
 */
package com.cyrano.tvlauncher.utils;

import com.cyrano.tvlauncher.domain.HomeCategoryResponse;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CategoryDataCache {

    private static final String TAG = "CategoryDataCache";
    private static final int MAX_SIZE = 12;
    private static final long STALE_MS = 120_000L;

    private static final class CacheEntry {
        HomeCategoryResponse response;
        long insertTime;

        CacheEntry(HomeCategoryResponse response, long insertTime) {
            this.response = response;
            this.insertTime = insertTime;
        }
    }

    /**
     * The true access-order flag makes get and isStale move a key to the tail. The head is
     * therefore the least recently used entry, and eviction in put removes it first.
     */
    private static final LinkedHashMap<String, CacheEntry> CACHE = new LinkedHashMap<>(8, 0.75f, true);

    public static synchronized void clear() {
        CACHE.clear();
        Logger.d(TAG, "清空全部分类数据缓存");
    }

    public static synchronized HomeCategoryResponse get(String typeEn) {
        if (typeEn == null || typeEn.length() == 0) {
            return null;
        }
        CacheEntry entry = CACHE.get(typeEn);
        if (entry == null) {
            return null;
        }
        return entry.response;
    }

    public static synchronized boolean isStale(String typeEn) {
        if (typeEn == null || typeEn.length() == 0) {
            return false;
        }
        CacheEntry entry = CACHE.get(typeEn);
        if (entry == null) {
            return false;
        }
        // Age is measured from the last put, not the last read. An entry written at t=0 reports
        // stale from t=120001 ms onward.
        return System.currentTimeMillis() - entry.insertTime > STALE_MS;
    }

    public static synchronized void put(String typeEn, HomeCategoryResponse response) {
        if (typeEn == null || typeEn.length() == 0 || response == null) {
            return;
        }
        // Putting an existing key again replaces its response and restarts its age. When a
        // thirteenth type arrives, the loop below drops the head entry.
        CACHE.put(typeEn, new CacheEntry(response, System.currentTimeMillis()));
        // LRU：淘汰最久未使用
        if (CACHE.size() > MAX_SIZE) {
            Iterator<Map.Entry<String, CacheEntry>> it = CACHE.entrySet().iterator();
            while (CACHE.size() > MAX_SIZE && it.hasNext()) {
                Map.Entry<String, CacheEntry> eldest = it.next();
                it.remove();
                Logger.d(TAG, "淘汰最久未使用的分类数据缓存: " + eldest.getKey());
            }
        }
    }

    private CategoryDataCache() {}
}
