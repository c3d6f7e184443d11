/*
 * Static shortcut to the shared locator's cached instance of a class.
 */
package app.locator;

public final class Services {
    public static <T> T get(Class<T> type) {
        return ServiceLocator.getInstance().get(type);
    }
}
