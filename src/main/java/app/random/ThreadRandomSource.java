/*
 * Hands each calling thread its own ThreadLocalRandom, so no generator state is shared between
 * threads.
 */
package app.random;

import app.random2.RandomBase;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadRandomSource extends RandomBase {

    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }

}
