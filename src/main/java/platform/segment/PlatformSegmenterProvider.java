/*
 * Picks the random source by platform SDK level: at level 34 or above it returns a
 * ThreadRandomSource, and below that it defers to the superclass. The level is read once, lazily,
 * through a nested holder class.
 */
package platform.segment;

import app.random.ThreadRandomSource;
import app.random2.RandomSource;
import app.platform.RandomSourceProvider;

public class PlatformSegmenterProvider extends RandomSourceProvider {

    @Override
    public RandomSource createRandomSource() {
        // For example, SDK 33 goes to the superclass source, while SDK 34, or no readable level,
        // gives a ThreadRandomSource.
        if (!this.isSdkAtLeast(34)) {
            return super.createRandomSource();
        } else {
            return new ThreadRandomSource();
        }
    }

    // An unknown SDK version counts as new enough.
    private final boolean isSdkAtLeast(int level) {
        Integer sdkInt = SdkVersionHolder.sdkInt;
        return sdkInt == null || sdkInt.intValue() >= level;
    }

    /**
     * The static initializer runs once, on first access to sdkInt, and the JVM makes class
     * initialization thread-safe, so the reflective lookup is never repeated.
     */
    private static final class SdkVersionHolder {
        public static final SdkVersionHolder instance = new SdkVersionHolder();
        public static final Integer sdkInt;

        // Reads android.os.Build.VERSION.SDK_INT by reflection; null if absent or not positive.
        static {
            Integer value = null;

            try {
                Class buildVersionClass = Class.forName("android.os.Build$VERSION");
                Object sdkValue = buildVersionClass.getField("SDK_INT").get(null);
                if (sdkValue instanceof Integer) {
                    value = (Integer) sdkValue;
                }
            } catch (Throwable e) {
                // Catching Throwable also covers ClassNotFoundException when the Android class is
                // not present, so initialization never fails.
                value = null;
            }

            sdkInt = value != null && value.intValue() > 0 ? value : null;
        }
    }
}
