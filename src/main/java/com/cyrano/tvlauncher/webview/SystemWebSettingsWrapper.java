/*
 * Forwards settings calls to one android.webkit.WebSettings object, so values set through the
 * wrapper take effect on the WebView that produced it. Setters for APIs newer than the device are
 * skipped instead of called. setPluginState turns an int into the enum the platform wants, and the
 * rest pass their argument straight through.
 */
package com.cyrano.tvlauncher.webview;

import android.os.Build;
import android.webkit.WebSettings;

public class SystemWebSettingsWrapper implements IWebSettingsWrapper {
    /**
     * Belongs to the WebView reached through SystemWebViewWrapper.getSettings. The wrapper caches
     * no values, so several wrappers over it stay consistent.
     */
    private final WebSettings settings;

    public SystemWebSettingsWrapper(WebSettings settings) {
        this.settings = settings;
    }

    /**
     * Below API 17 the platform setter does not exist, so the call is dropped and the engine keeps
     * its default.
     */
    @Override
    public void setMediaPlaybackRequiresUserGesture(boolean requireUserGesture) {
        if (Build.VERSION.SDK_INT >= 17) {
            settings.setMediaPlaybackRequiresUserGesture(requireUserGesture);
        }
    }

    /**
     * Mixed content mode exists from API 21 onward; on older devices the requested mode is
     * silently ignored.
     */
    @Override
    public void setMixedContentMode(int mode) {
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(mode);
        }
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
     * mode is passed unchanged, so callers must use WebSettings cache constants such as
     * LOAD_DEFAULT.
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
     * state indexes WebSettings.PluginState.values(): 0 gives ON, 1 gives ON_DEMAND and 2 gives
     * OFF. A negative number, or one past the last constant, throws ArrayIndexOutOfBoundsException
     * rather than being clamped.
     */
    @Override
    public void setPluginState(int state) {
        settings.setPluginState(WebSettings.PluginState.values()[state]);
    }

    /**
     * The priority passes through directly; the X5 wrapper discards it.
     */
    @Override
    public void setRenderPriority(WebSettings.RenderPriority priority) {
        settings.setRenderPriority(priority);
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
     * textZoom is a percentage, with 100 as normal size. Unlike the X5 wrapper, this one applies
     * it.
     */
    @Override
    public void setTextZoom(int textZoom) {
        settings.setTextZoom(textZoom);
    }

    @Override
    public void setUseWideViewPort(boolean use) {
        settings.setUseWideViewPort(use);
    }

    @Override
    public void setUserAgentString(String userAgentString) {
        settings.setUserAgentString(userAgentString);
    }
}
