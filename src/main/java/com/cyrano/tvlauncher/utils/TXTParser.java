/*
 * Turns a TXT live-source playlist into channel records. parseFromUrl fetches the text through
 * LiveSourceRequest on the shared Volley queue and passes it to parseTXTContent. That method walks
 * the lines and keeps the current group name as it goes. Results and errors reach the caller only
 * through TXTParseCallback.
 */
package com.cyrano.tvlauncher.utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.cyrano.tvlauncher.application.MyVolley;

import java.util.ArrayList;
import java.util.List;

/**
 * TXT直播源解析：每行"频道名,地址"，"分组名,#genre#"一行开始一个分组
 */
public class TXTParser {

    /**
     * One playlist entry: the title after TraditionalToSimplified conversion, the group heading in
     * force above it, and the address as written.
     */
    public static class TXTChannel {
        public String title;
        public String group;
        public String url;
    }

    public interface TXTParseCallback {
        void onSuccess(List<TXTChannel> channels);
        void onError(String message);
    }

    /** Fetches the list as M3UParser does (20 s, one retry); the callback runs on the main thread. */
    public static void parseFromUrl(Context context, String url, final TXTParseCallback callback) {
        LiveSourceRequest request = new LiveSourceRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onSuccess(parseTXTContent(response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts get their own message, and every other Volley error gets the general
                // one.
                callback.onError(error instanceof TimeoutError ? "请求超时" : "请求TXT数据失败");
            }
        });
        // A 20000 ms timeout and one retry; the backoff multiplier of 1.0 gives the retry the same
        // 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        MyVolley.getRequestQueue().add(request);
    }

    /** Lines before the first group line get "未分类"; lines without a name and an address are skipped. */
    public static List<TXTChannel> parseTXTContent(String content) {
        List<TXTChannel> channels = new ArrayList<>();
        String group = "未分类";
        // Splits on both LF and CRLF; trim later strips any other stray whitespace at the ends.
        for (String line : content.split("\r?\n")) {
            int comma = line.indexOf(',');
            if (comma <= 0) continue;
            String name = line.substring(0, comma).trim();
            String value = line.substring(comma + 1).trim();
            // For example "新闻,#genre#" sets the group to "新闻" for every channel below it, until
            // the next group line.
            if (value.equals("#genre#")) {
                group = name;
            } else if (!name.isEmpty() && !value.isEmpty() && !name.startsWith("#")) {
                TXTChannel channel = new TXTChannel();
                channel.title = TraditionalToSimplified.convert(name);
                channel.group = group;
                channel.url = value;
                channels.add(channel);
            }
        }
        return channels;
    }
}
