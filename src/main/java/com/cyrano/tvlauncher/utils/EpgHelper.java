/*
 * Fetches a channel's schedule for the current day through Volley and keeps results in memory.
 * queryEpg first answers from a cache keyed by channel name plus the day; otherwise it joins or
 * starts a single request per key, decodes the response as UTF-8, parses it into EpgData and hands
 * the outcome to every waiting callback through deliverCallbacks. getCachedCurrentProgram only
 * reads the cache and never touches the network. EpgData derives the current and next program by
 * comparing the device clock with each item's times.
 */
package com.cyrano.tvlauncher.utils;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.cyrano.tvlauncher.application.MyVolley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * EPG（电子节目单）查询工具类
 * 查询频道当天节目单
 */
public class EpgHelper {

    private static final String TAG = "EpgHelper";
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    // 缓存（最多50条，超出时移除最早加入的）
    private static final LinkedHashMap<String, EpgData> sEpgCache = new LinkedHashMap<String, EpgData>() {
        private static final int MAX_CACHE = 50;
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, EpgData> eldest) {
            return size() > MAX_CACHE;
        }
    };

    // 合并飞行中的EPG查询：同一频道+日期的多个回调合并为一个网络请求
    private static final HashMap<String, List<EpgCallback>> sPendingCallbacks = new HashMap<>();

    private static void deliverCallbacks(String cacheKey, EpgData data, String error) {
        List<EpgCallback> callbacks;
        synchronized (sPendingCallbacks) {
            // Removed under the lock but run outside it, so a callback that calls queryEpg again
            // starts a fresh request instead of joining this finished one.
            callbacks = sPendingCallbacks.remove(cacheKey);
        }
        if (callbacks == null) return;
        for (EpgCallback cb : callbacks) {
            if (cb == null) continue;
            // Every waiter gets the same outcome: onSuccess when data is non-null, else onError
            // with one message.
            if (data != null) cb.onSuccess(data);
            else cb.onError(error);
        }
    }

    /**
     * EPG节目数据
     */
    public static class EpgData {
        public String date;
        public String channelName;
        public List<EpgItem> items = new ArrayList<>();

        /**
         * 获取当前正在播放的节目
         */
        public String getCurrentProgram() {
            if (items.isEmpty()) return "";
            long now = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.getDefault());
            for (EpgItem item : items) {
                try {
                    // date (yyyy-MM-dd) and start (HH:mm) concatenate into the yyyy-MM-ddHH:mm
                    // pattern; the end is inclusive and the first matching item wins.
                    long start = sdf.parse(date + item.start).getTime();
                    long end = sdf.parse(date + item.end).getTime();
                    if (now >= start && now <= end) {
                        return item.start + "~" + item.end + " " + item.title;
                    }
                } catch (Exception e) {
                    // 时间解析失败，跳过
                }
            }
            return "";
        }

        /**
         * 获取下一个节目
         */
        public String getNextProgram() {
            if (items.isEmpty()) return "";
            long now = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHH:mm", Locale.getDefault());
            // Each slot runs from one item's start to the next item's start, end exclusive, so
            // items must be in time order; during the last item this returns an empty string.
            for (int i = 0; i < items.size() - 1; i++) {
                try {
                    long start = sdf.parse(date + items.get(i).start).getTime();
                    long end = sdf.parse(date + items.get(i + 1).start).getTime();
                    if (now >= start && now < end) {
                        return items.get(i + 1).start + " " + items.get(i + 1).title;
                    }
                } catch (Exception e) {
                    // 跳过
                }
            }
            return "";
        }
    }

    public static class EpgItem {
        public String start;
        public String end;
        public String title;

        public EpgItem(String start, String end, String title) {
            this.start = start;
            this.end = end;
            this.title = title;
        }
    }

    /**
     * EPG查询回调
     */
    public interface EpgCallback {
        void onSuccess(EpgData data);
        void onError(String error);
    }

    /**
     * 获取频道缓存EPG的当前播放节目（同步，仅查缓存，不发网络请求）
     * @param channelName 频道名称
     * @return 当前播放节目信息，无缓存则返回空字符串
     */
    public static String getCachedCurrentProgram(String channelName) {
        if (channelName == null || channelName.isEmpty()) return "";
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Same key format as queryEpg, so only today's successful queries are seen.
        String cacheKey = channelName + "_" + today;
        EpgData data = sEpgCache.get(cacheKey);
        return data != null ? data.getCurrentProgram() : "";
    }

    /**
     * 解析EPG JSON响应
     */
    private static EpgData parseEpgResponse(String channelName, String date, String json) {
        EpgData data = new EpgData();
        data.channelName = channelName;
        data.date = date;
        
        try {
            // For a top-level array an empty object is used, so the date and field lookups find
            // nothing and the array branch below parses the text.
            org.json.JSONObject obj = json.trim().startsWith("[")
                    ? new org.json.JSONObject() : new org.json.JSONObject(json);
            
            // 尝试获取日期
            String resDate = obj.optString("date", "");
            if (!resDate.isEmpty()) {
                // A response date replaces the requested one; if it is not today, queryEpg's cache
                // check fails and the entry is refetched.
                data.date = resDate;
            }
            
            // 尝试获取节目列表 (epg_data字段)
            org.json.JSONArray arr = obj.optJSONArray("epg_data");
            if (arr == null) {
                // 某些API用programs字段
                arr = obj.optJSONArray("programs");
            }
            if (arr == null && json.trim().startsWith("[")) {
                // 直接就是数组
                arr = new org.json.JSONArray(json);
            }
            
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    org.json.JSONObject p = arr.getJSONObject(i);
                    String start = p.optString("start", "");
                    String end = p.optString("end", "");
                    String title = p.optString("title", "");
                    
                    // Items need start and title; end may be empty.
                    if (!start.isEmpty() && !title.isEmpty()) {
                        data.items.add(new EpgItem(start, end, title));
                    }
                }
            }
        } catch (Exception e) {
            // 解析异常时返回已解析的部分
        }
        
        return data;
    }

    /**
     * 查询频道EPG
     * @param channelName 频道名称
     * @param callback 回调
     */
    public static void queryEpg(String channelName, final EpgCallback callback) {
        // Early failures and cache hits call back synchronously on the caller's thread.
        if (channelName == null || channelName.isEmpty()) {
            if (callback != null) callback.onError("频道名为空");
            return;
        }
        
        // 检查EPG API配置
        if (LiveApiHelper.getEpgApi().isEmpty()) {
            if (callback != null) callback.onError("未配置EPG接口");
            return;
        }
        
        // 当天日期
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        String cacheKey = channelName + "_" + today;
        
        // 检查缓存
        EpgData cached = sEpgCache.get(cacheKey);
        if (cached != null && today.equals(cached.date)) {
            if (callback != null) callback.onSuccess(cached);
            return;
        }
        
        // 合并同一频道+日期的并发请求
        synchronized (sPendingCallbacks) {
            // The key is registered before the URL is built, so callers arriving meanwhile are
            // answered by the same deliverCallbacks, even on URL failure; a null callback still
            // registers the key.
            List<EpgCallback> pending = sPendingCallbacks.get(cacheKey);
            if (pending != null) {
                if (callback != null) pending.add(callback);
                return;
            }
            List<EpgCallback> callbacks = new ArrayList<>();
            if (callback != null) callbacks.add(callback);
            sPendingCallbacks.put(cacheKey, callbacks);
        }

        String url = LiveApiHelper.buildEpgUrl(channelName, today);
        if (url.isEmpty()) {
            deliverCallbacks(cacheKey, null, "EPG URL构建失败");
            return;
        }

        // 使用自定义字符串请求（GET），强制UTF-8解码
        final String ch = channelName;
        Request<String> req = new StringRequest(
            0,
            url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        EpgData data = parseEpgResponse(ch, today, response);
                        // Empty schedules become errors and are not cached, so the next query
                        // retries the network.
                        if (data != null && !data.items.isEmpty()) {
                            sEpgCache.put(cacheKey, data);
                            deliverCallbacks(cacheKey, data, null);
                        } else {
                            deliverCallbacks(cacheKey, null, "无节目数据");
                        }
                    } catch (Exception e) {
                        deliverCallbacks(cacheKey, null, "EPG解析失败");
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    deliverCallbacks(cacheKey, null, "EPG请求失败");
                }
            }
        ) {
            // 重写数据解析：强制UTF-8解码EPG响应
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // Ignores any charset header; the platform-default decode runs only if UTF-8
                    // is reported unsupported.
                    parsed = new String(response.data, "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    parsed = new String(response.data);
                }
                // Cache headers are still parsed for Volley's HTTP cache.
                return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        // 5000 ms timeout, no retries, backoff multiplier 1, so a slow or failed request reports
        // an error after one attempt.
        req.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
        MyVolley.getRequestQueue().add(req);
    }

    /**
     * 清除EPG缓存
     */
    public static void clearCache() {
        // Pending callbacks are untouched; in-flight requests still store results when they
        // finish.
        sEpgCache.clear();
    }
}
