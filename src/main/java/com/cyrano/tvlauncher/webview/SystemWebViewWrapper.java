/*
 * Wraps an android.webkit.WebView built on the application context behind IWebViewWrapper.
 * setWebViewClient installs an anonymous WebViewClient that forwards each engine callback to the
 * supplied client, passing this wrapper as the view. getSettings hands out a fresh
 * SystemWebSettingsWrapper over the same settings object. destroy must be the last call, because
 * it tears the underlying view down.
 */
package com.cyrano.tvlauncher.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

public class SystemWebViewWrapper implements IWebViewWrapper {
    private final WebView webView;
    /**
     * Records the client last set; it is null after passing null or after setWebViewClientNull.
     */
    private IWebViewClientWrapper clientWrapper;

    /**
     * Using the application context means getContext returns that context rather than an Activity,
     * so the view does not hold the caller's Activity.
     */
    public SystemWebViewWrapper(Context context) {
        this.webView = new WebView(context.getApplicationContext());
    }

    @Override
    public void setWebViewClient(IWebViewClientWrapper webViewClient) {
        this.clientWrapper = webViewClient;
        if (webViewClient == null) {
            webView.setWebViewClient(null);
            return;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return webViewClient.shouldOverrideUrlLoading(SystemWebViewWrapper.this, url);
            }

            // On API 21 and above, the URL and headers come from the request; below that, the
            // request's toString() is used as the URL. Null headers become an empty map, so
            // clients see null headers only through the URL-only overload.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = null;
                Map<String, String> headers = null;
                if (Build.VERSION.SDK_INT >= 21) {
                    url = request.getUrl().toString();
                    headers = request.getRequestHeaders();
                } else {
                    url = request.toString();
                }
                if (headers == null) headers = new HashMap<>();
                WebResourceResponse resp = webViewClient.shouldInterceptRequest(SystemWebViewWrapper.this, url, headers);
                // A non-null client response wins; otherwise the superclass result applies, which
                // lets the engine load the resource normally.
                if (resp != null) return resp;
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse resp = webViewClient.shouldInterceptRequest(SystemWebViewWrapper.this, url, null);
                if (resp != null) return resp;
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(SystemWebViewWrapper.this, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(SystemWebViewWrapper.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(SystemWebViewWrapper.this, errorCode, description, failingUrl);
            }

            // The handler goes to the client untouched, and the client decides whether to proceed
            // or cancel.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                webViewClient.onReceivedSslError(SystemWebViewWrapper.this, handler, error);
            }
        });
    }

    @Override
    public void setWebViewClientNull() {
        webView.setWebViewClient(null);
        this.clientWrapper = null;
    }

    @Override
    public IWebSettingsWrapper getSettings() {
        return new SystemWebSettingsWrapper(webView.getSettings());
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void setVisibility(int visibility) {
        webView.setVisibility(visibility);
    }

    @Override
    public String getTitle() {
        return webView.getTitle();
    }

    @Override
    public View getView() {
        return webView;
    }

    /**
     * Stops loading and detaches the client before destroy, so no callback arrives on a
     * half-destroyed view. The wrapper must not be used afterwards.
     */
    @Override
    public void destroy() {
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.destroy();
    }

    @Override
    public void stopLoading() {
        webView.stopLoading();
    }

    /**
     * From API 19 the script runs with no result callback. Older devices load it as a javascript:
     * URL, which likewise returns nothing.
     */
    @Override
    public void evaluateJavascript(String script) {
        if (Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    @Override
    public Context getContext() {
        return webView.getContext();
    }
}
