/*
 * Abstracts a WebView instance so the launcher can load, script, show and tear down pages without
 * knowing whether the system or X5 engine backs it.
 */
package com.cyrano.tvlauncher.webview;

import android.content.Context;
import android.view.View;

public interface IWebViewWrapper {
    void setWebViewClient(IWebViewClientWrapper webViewClient);
    void setWebViewClientNull();
    IWebSettingsWrapper getSettings();
    void loadUrl(String url);
    void setVisibility(int visibility);
    String getTitle();
    View getView();
    void destroy();
    void stopLoading();
    void evaluateJavascript(String script);
    Context getContext();
}
