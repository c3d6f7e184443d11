/*
 * Under Robolectric, checks that RandomSource's default instance is a ThreadRandomSource and that
 * it yields varied ints.
 */
package app.random2;

import static org.junit.Assert.assertTrue;

import app.random.ThreadRandomSource;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RandomSourceTest {

    @Test
    public void defaultDrawsFromThePlatformSource() {
        // SDK 35: the platform provider picks the ThreadLocalRandom source.
        assertTrue(RandomSource.getInstance() instanceof ThreadRandomSource);
        Set<Integer> drawn = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            drawn.add(RandomSource.Default.nextInt());
        }
        // More than 15 distinct values out of 20 draws shows the source is not constant, while
        // still allowing a chance repeat or two.
        assertTrue(drawn.size() > 15);
    }
}
