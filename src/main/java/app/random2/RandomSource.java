package app.random2;

import platform.Platforms;
import runtime.ConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
    /**
     * This is built before the static block sets platformRandom, which works because DefaultSource
     * reads it only inside nextInt.
     */
    public static final DefaultSource Default = new DefaultSource(null);

    private static final RandomSource platformRandom;

    public abstract int nextInt();

    public static final RandomSource getInstance() {
        return platformRandom;
    }

    // Delegates every call to the platform's random source.
    public static final class DefaultSource extends RandomSource implements Serializable {
        private DefaultSource() {
        }

        /**
         * The marker is ignored; this only exposes the private constructor.
         */
        public DefaultSource(ConstructorMarker marker) {
            this();
        }

        @Override
        public int nextInt() {
            return RandomSource.getInstance().nextInt();
        }
    }

    static {
        platformRandom = Platforms.current.createRandomSource();
    }
}
