package webview.api;

/**
 * Callback that receives a URL together with two flags.
 */
public interface UrlVisitCallback {
    /**
     * Both flags are positional booleans, so swapping isReload and isRedirect still compiles.
     */
    void invoke(String url, boolean isReload, boolean isRedirect);
}
