/*
 * Empty marker type with no members, accepted by WebViewApi.addMarker.
 */
package webview.api;

public interface MarkerTag {


}
