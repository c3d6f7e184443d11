/*
 * Implements the shared settings interface over the X5 engine's com.tencent.smtt.sdk.WebSettings,
 * forwarding most setters straight through with no API-level checks. setPluginState,
 * setRenderPriority and setTextZoom have empty bodies. Values given to them therefore have no
 * effect under this engine, while the system wrapper applies them.
 */
package com.cyrano.tvlauncher.webview;

import android.webkit.WebSettings;

public class X5WebSettingsWrapper implements IWebSettingsWrapper {
    /**
     * Obtained from the wrapped X5 WebView's getSettings. No values are cached here, so each
     * wrapper instance writes the same engine settings.
     */
    private final com.tencent.smtt.sdk.WebSettings settings;

    public X5WebSettingsWrapper(com.tencent.smtt.sdk.WebSettings settings) {
        this.settings = settings;
    }

    @Override
    public void setAllowContentAccess(boolean allow) {
        settings.setAllowContentAccess(allow);
    }

    @Override
    public void setAllowFileAccess(boolean allow) {
        settings.setAllowFileAccess(allow);
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean allow) {
        settings.setAllowFileAccessFromFileURLs(allow);
    }

    @Override
    public void setAllowUniversalAccessFromFileURLs(boolean allow) {
        settings.setAllowUniversalAccessFromFileURLs(allow);
    }

    @Override
    public void setBlockNetworkImage(boolean block) {
        settings.setBlockNetworkImage(block);
    }

    @Override
    public void setBuiltInZoomControls(boolean enable) {
        settings.setBuiltInZoomControls(enable);
    }

    /**
     * The cache mode int is forwarded as given, with no mapping between platform and X5 constants.
     */
    @Override
    public void setCacheMode(int mode) {
        settings.setCacheMode(mode);
    }

    @Override
    public void setDatabaseEnabled(boolean enabled) {
        settings.setDatabaseEnabled(enabled);
    }

    @Override
    public void setDefaultTextEncodingName(String encoding) {
        settings.setDefaultTextEncodingName(encoding);
    }

    @Override
    public void setDisplayZoomControls(boolean enabled) {
        settings.setDisplayZoomControls(enabled);
    }

    @Override
    public void setDomStorageEnabled(boolean enabled) {
        settings.setDomStorageEnabled(enabled);
    }

    @Override
    public void setGeolocationDatabasePath(String path) {
        settings.setGeolocationDatabasePath(path);
    }

    @Override
    public void setGeolocationEnabled(boolean enabled) {
        settings.setGeolocationEnabled(enabled);
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean enabled) {
        settings.setJavaScriptCanOpenWindowsAutomatically(enabled);
    }

    @Override
    public void setJavaScriptEnabled(boolean enabled) {
        settings.setJavaScriptEnabled(enabled);
    }

    @Override
    public void setLoadWithOverviewMode(boolean enabled) {
        settings.setLoadWithOverviewMode(enabled);
    }

    @Override
    public void setLoadsImagesAutomatically(boolean enabled) {
        settings.setLoadsImagesAutomatically(enabled);
    }

    /**
     * The int is ignored. No ordinal lookup happens, so out-of-range values cannot throw here as
     * they can in the system wrapper.
     */
    @Override
    public void setPluginState(int state) {
    }

    /**
     * The priority argument is discarded.
     */
    @Override
    public void setRenderPriority(WebSettings.RenderPriority priority) {
    }

    @Override
    public void setSaveFormData(boolean enabled) {
        settings.setSaveFormData(enabled);
    }

    @Override
    public void setSavePassword(boolean enabled) {
        settings.setSavePassword(enabled);
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        settings.setSupportMultipleWindows(support);
    }

    @Override
    public void setSupportZoom(boolean support) {
        settings.setSupportZoom(support);
    }

    /**
     * Text zoom requests are dropped, and pages render at the engine's current zoom.
     */
    @Override
    public void setTextZoom(int textZoom) {
    }

    @Override
    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    @Override
    public void setUserAgentString(String userAgentString) {
        settings.setUserAgentString(userAgentString);
    }

    /**
     * Called unconditionally, unlike the system wrapper's API 17 check, because the X5 settings
     * object supplies the method itself.
     */
    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean requireUserGesture) {
        settings.setMediaPlaybackRequiresUserGesture(requireUserGesture);
    }

    /**
     * mode is forwarded with no API 21 check.
     */
    @Override
    public void setMixedContentMode(int mode) {
        settings.setMixedContentMode(mode);
    }
}
