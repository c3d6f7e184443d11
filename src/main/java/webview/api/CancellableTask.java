/*
 * Pairs a no-argument execute operation with cancel; neither returns a value.
 */
package webview.api;

public interface CancellableTask {

    void execute();
    void cancel();

}
