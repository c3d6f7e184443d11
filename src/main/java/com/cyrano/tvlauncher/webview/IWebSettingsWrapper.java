/*
 * Declares one settings surface that both WebView engines implement, so callers configure a page
 * the same way whichever engine WebViewFactory picked. Each method takes the value the engine's
 * own setter expects. SystemWebSettingsWrapper and X5WebSettingsWrapper decide per method whether
 * to forward the value, check the API level first, or ignore it.
 */
package com.cyrano.tvlauncher.webview;

import android.webkit.WebSettings;

public interface IWebSettingsWrapper {
    void setMediaPlaybackRequiresUserGesture(boolean requireUserGesture);
    void setMixedContentMode(int mode);
    void setAllowContentAccess(boolean allow);
    void setAllowFileAccess(boolean allow);
    void setAllowFileAccessFromFileURLs(boolean allow);
    void setAllowUniversalAccessFromFileURLs(boolean allow);
    void setBlockNetworkImage(boolean block);
    void setBuiltInZoomControls(boolean enable);
    void setCacheMode(int mode);
    void setDatabaseEnabled(boolean enabled);
    void setDefaultTextEncodingName(String encoding);
    void setDisplayZoomControls(boolean enabled);
    void setDomStorageEnabled(boolean enabled);
    void setGeolocationDatabasePath(String path);
    void setGeolocationEnabled(boolean enabled);
    void setJavaScriptCanOpenWindowsAutomatically(boolean enabled);
    void setJavaScriptEnabled(boolean enabled);
    void setLoadWithOverviewMode(boolean enabled);
    void setLoadsImagesAutomatically(boolean enabled);
    /**
     * In the system implementation the int is an ordinal into WebSettings.PluginState, not a raw
     * engine constant.
     */
    void setPluginState(int state);
    /**
     * Takes the android.webkit enum even though the X5 implementation does not use it.
     */
    void setRenderPriority(WebSettings.RenderPriority priority);
    void setSaveFormData(boolean enabled);
    void setSavePassword(boolean enabled);
    void setSupportMultipleWindows(boolean support);
    void setSupportZoom(boolean support);
    void setTextZoom(int textZoom);
    void setUseWideViewPort(boolean use);
    void setUserAgentString(String userAgentString);
}
