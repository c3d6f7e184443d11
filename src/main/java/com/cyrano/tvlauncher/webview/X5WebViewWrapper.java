/*
 * Wraps a Tencent X5 WebView built on the application context behind IWebViewWrapper.
 * setWebViewClient installs an X5 WebViewClient that forwards navigation, page start, page finish
 * and error callbacks to the supplied client. It handles request interception and SSL errors
 * itself: requests go to WebLivePlayerHelper.interceptHtmlAndInjectCssStream, and SSL errors go to
 * the X5 superclass. destroy stops loading and detaches the client before destroying the view.
 */
package com.cyrano.tvlauncher.webview;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.SslError;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.smtt.sdk.WebView;

import java.io.InputStream;

public class X5WebViewWrapper implements IWebViewWrapper {
    private final WebView webView;
    /**
     * The last client set; it is cleared by setWebViewClientNull or by passing null.
     */
    private IWebViewClientWrapper clientWrapper;

    public X5WebViewWrapper(Context context) {
        // The application context keeps any Activity out of the view, and getContext returns that
        // context.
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
                return webViewClient.shouldOverrideUrlLoading(X5WebViewWrapper.this, url);
            }

            // The client's shouldInterceptRequest is never consulted here. A non-null stream from
            // the helper is served as text/html in utf-8, whatever the real resource type; null
            // falls back to the default X5 handling.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                InputStream in = WebLivePlayerHelper.interceptHtmlAndInjectCssStream(url, null);
                if (in != null) {
                    return new WebResourceResponse(
                            "text/html",
                            "utf-8",
                            in
                    );
                }
                return super.shouldInterceptRequest(webView, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webViewClient.onPageStarted(X5WebViewWrapper.this, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                webViewClient.onPageFinished(X5WebViewWrapper.this, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webViewClient.onReceivedError(X5WebViewWrapper.this, errorCode, description, failingUrl);
            }

            // Delegates to the X5 default rather than the client, so the client's
            // onReceivedSslError is not called under this engine.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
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
        return new X5WebSettingsWrapper(webView.getSettings());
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
     * Stopping and detaching first keeps callbacks from reaching the client during teardown. The
     * wrapper must not be used afterwards.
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
     * There is no API-level fallback: the script always goes through X5's evaluateJavascript with
     * no result callback.
     */
    @Override
    public void evaluateJavascript(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    public Context getContext() {
        return webView.getContext();
    }
}
