/*
 * Supplies RandomBase with a separate java.util.Random for each thread, so threads calling nextInt
 * never share one generator.
 */
package app.random2;

import runtime.Checks;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBase {

    // One Random instance per thread.
    private final ThreadLocal<Random> implStorage = new ThreadLocal<Random>() {
        @Override
        protected Random initialValue() {
            // Runs on a thread's first get, creating that thread's own generator.
            return new Random();
        }
    };

    @Override
    public Random getRandom() {
        Random random = this.implStorage.get();
        Checks.checkNotNullValue(random, "implStorage.get()");
        return random;
    }
}
