/*
 * Interface with no methods, nesting an empty ExtractorListener; WebViewApi.setExtractor takes it.
 */
package webview.api;

public interface Extractor {

    interface ExtractorListener {
    }


}
