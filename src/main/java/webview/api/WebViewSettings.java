/*
 * Declares setters for web view behaviour: content and file access, JavaScript, storage, zoom,
 * image loading, caching, geolocation, form data and the user agent. Each takes one value and
 * returns nothing. There are no getters, so callers cannot read back through this interface what
 * they set.
 */
package webview.api;

public interface WebViewSettings {
    void setAllowContentAccess(boolean allow);
    void setAllowFileAccess(boolean allow);
    void setAllowFileAccessFromFileURLs(boolean allow);
    void setAllowUniversalAccessFromFileURLs(boolean allow);
    void setBlockNetworkImage(boolean block);
    void setBuiltInZoomControls(boolean enabled);
    void setCacheMode(int mode);
    void setDatabaseEnabled(boolean flag);
    void setDefaultTextEncodingName(String encoding);
    void setDisplayZoomControls(boolean enabled);
    void setDomStorageEnabled(boolean flag);
    void setGeolocationDatabasePath(String path);
    void setGeolocationEnabled(boolean flag);
    void setJavaScriptCanOpenWindowsAutomatically(boolean flag);
    void setJavaScriptEnabled(boolean flag);
    void setLoadsImagesAutomatically(boolean flag);
    void setLoadWithOverviewMode(boolean overview);
    void setMediaPlaybackRequiresUserGesture(boolean require);
    void setSaveFormData(boolean save);
    void setSavePassword(boolean save);
    void setSupportMultipleWindows(boolean support);
    void setSupportZoom(boolean support);
    void setUserAgentString(String userAgent);
    void setUseWideViewPort(boolean use);
}
