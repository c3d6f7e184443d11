/*
 * Holds the one RandomSourceProvider the app uses, a PlatformSegmenterProvider created when the
 * class loads; the class cannot be instantiated.
 */
package platform;

import app.platform.RandomSourceProvider;
import platform.segment.PlatformSegmenterProvider;

/**
 * The platform's implementations, chosen once.
 */
public final class Platforms {
    public static final RandomSourceProvider current = new PlatformSegmenterProvider();

    private Platforms() {
    }
}
