package com.cyrano.tvlauncher.utils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * GET of a live source (an M3U or TXT playlist) as text, in whichever charset it was written.
 */
public class LiveSourceRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public LiveSourceRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        return Response.success(CharsetDetector.detectAndDecode(response.data), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
