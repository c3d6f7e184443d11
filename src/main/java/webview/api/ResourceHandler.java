/*
 * Abstract base whose subclasses supply a single no-argument handle operation.
 */
package webview.api;

public abstract class ResourceHandler {

    public abstract void handle();


}
