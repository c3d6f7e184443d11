/*
 * Declares the operations a web view wrapper offers. These cover loading URLs or inline data,
 * reading page state such as title, URL, scroll position and size, and reaching settings through
 * WebViewSettings. It also covers find and touch listeners, certificates, and lifecycle calls such
 * as setPaused and destroy. Several parameters are empty marker types from this package.
 */
package webview.api;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.IX5WebViewBase.HitTestResult;

public interface WebViewApi {

    /**
     * Empty nested class, returned by getPlaceholder.
     */
    class WebViewPlaceholder {
    }

    interface FindResultListener {
        void onFindResultReceived(int activeMatchOrdinal,
                                  int numberOfMatches, boolean isDoneCounting);
    }

    /**
     * Empty deprecated listener type, taken by setTouchListener.
     */
    @Deprecated
    interface TouchMarker { }

    void endTracks();

    void setExtractor(Extractor callback);

    void setClient(ClientMarker marker);

    void addMarker( MarkerTag marker);

    WebViewPlaceholder getPlaceholder();

    WebViewSettings getSettings();

    void setPaused(boolean isPaused);

    void destroy();

    String getTitle();

    String getUrl();

    @Deprecated
    float seekMap();

    int getScrollY();

    int getScrollX();

    void loadUrl(String url);

    void setVisible(boolean isVisible);

    void setKeepScreenOn(boolean isKept);

    int getWidth();

    void setFindListener(FindResultListener listener);

    void injectScript(String trigger);

    void stopLoading();

    int getHeight();

    View getView();

    String getOriginalUrl();

    void setTouchListener(TouchMarker listener);

    void setProgress(int newProgress);

    Bitmap getFavicon();

    void setCertificate(SslCertificate cert);

    @Deprecated
    View getCurrentView();

    @Deprecated
    void setScrollbarOverlay(boolean on);

    SslCertificate getCertificate();

    HitTestResult getHitTestResult();

    void loadDataWithBaseUrl(String baseUrl, String data, String mediaType, String encoding, String historyUrl);

    void setInitialScale(int scale);
}
