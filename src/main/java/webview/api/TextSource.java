/*
 * Abstract text provider exposing its characters and a separately reported length.
 */
package webview.api;

public abstract class TextSource {

    public abstract CharSequence getText();

    public abstract int getLength();
}
