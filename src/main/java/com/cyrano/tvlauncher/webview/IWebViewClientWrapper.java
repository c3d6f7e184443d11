/*
 * Defines engine-neutral page callbacks that receive the IWebViewWrapper instead of a concrete
 * WebView, so one handler serves both engines.
 */
package com.cyrano.tvlauncher.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;

import java.util.Map;

public interface IWebViewClientWrapper {
    boolean shouldOverrideUrlLoading(IWebViewWrapper webView, String url);
    /**
     * A null return lets the engine load the request itself. Headers may be null when the engine
     * supplies only a URL.
     */
    WebResourceResponse shouldInterceptRequest(IWebViewWrapper webView, String url, Map<String, String> headers);
    void onPageStarted(IWebViewWrapper webView, String url, Bitmap favicon);
    void onPageFinished(IWebViewWrapper webView, String url);
    void onReceivedError(IWebViewWrapper webView, int errorCode, String description, String failingUrl);
    void onReceivedSslError(IWebViewWrapper webView, SslErrorHandler handler, SslError error);
}
