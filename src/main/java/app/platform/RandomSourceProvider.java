package app.platform;

import app.random2.RandomSource;
import app.random2.ThreadLocalRandomSource;

/**
 * Makes the platform's random source; subclasses pick a better one where the platform has it.
 */
public class RandomSourceProvider {

    public RandomSource createRandomSource() {
        return new ThreadLocalRandomSource();
    }
}
