/*
 * Empty marker interface; WebViewApi.setClient accepts instances of it.
 */
package webview.api;

public interface ClientMarker {

}
