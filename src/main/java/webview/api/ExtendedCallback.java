/*
 * Empty interface that only extends MarkerBase, adding no members.
 */
package webview.api;

public interface ExtendedCallback extends MarkerBase {
}
