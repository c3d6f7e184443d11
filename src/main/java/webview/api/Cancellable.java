/*
 * Declares one operation, cancel, taking no arguments and returning nothing.
 */
package webview.api;

public interface Cancellable {

    void cancel();
}
