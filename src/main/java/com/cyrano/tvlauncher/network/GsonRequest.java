package com.cyrano.tvlauncher.network;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

/**
 * A Volley request whose answer Gson reads into clazz. Callers give the form fields and headers
 * by overriding getParams and getHeaders. With setCacheTtl the answer is kept in Volley's cache
 * for those times whatever the server's headers say: fresh for softTtl, then served while a
 * refresh runs, until ttl.
 */
public class GsonRequest<T> extends Request<T> {

    private static final Gson GSON = new Gson();

    private final Class<T> clazz;
    private final Response.Listener<T> listener;
    private long softTtl;
    private long ttl;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.listener = listener;
    }

    /** Both in milliseconds. */
    public void setCacheTtl(long softTtlMs, long ttlMs) {
        this.softTtl = softTtlMs;
        this.ttl = ttlMs;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, StandardCharsets.UTF_8.name()));
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (ttl > 0) {
                if (entry == null) {
                    entry = new Cache.Entry();
                    entry.data = response.data;
                    entry.responseHeaders = response.headers;
                    entry.allResponseHeaders = response.allHeaders;
                }
                long now = System.currentTimeMillis();
                entry.softTtl = now + softTtl;
                entry.ttl = now + ttl;
            }
            return Response.success(GSON.fromJson(json, clazz), entry);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (listener != null) listener.onResponse(response);
    }
}
