/*
 * Empty interface declaring no members.
 */
package webview.api;

public interface ViewMarker {

}
