/*
 * Implements nextInt by delegating to whichever Random the subclass supplies through getRandom.
 */
package app.random2;

import java.util.Random;

public abstract class RandomBase extends RandomSource {
    public abstract Random getRandom();

    @Override
    public int nextInt() {
        return getRandom().nextInt();
    }
}
