/*
 * Empty interface with no members, extended by ExtendedCallback.
 */
package webview.api;

public interface MarkerBase {

}
