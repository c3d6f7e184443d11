/*
 * Checks that ServiceLocator.get keeps one instance per class, the same one Services.get returns,
 * while create builds a new instance on each call. It also checks that a null class or a class
 * that cannot be created throws.
 */
package app.locator;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.junit.Test;

public class ServiceLocatorTest {

    @Test
    public void getKeepsOneInstanceAndCreateMakesNewOnes() {
        ArrayList<?> kept = Services.get(ArrayList.class);
        assertSame(kept, ServiceLocator.getInstance().get(ArrayList.class));
        assertNotSame(kept, ServiceLocator.getInstance().create(ArrayList.class));
    }

    @Test
    public void createRefusesNullAndClassesWithoutPublicConstructor() {
        try {
            ServiceLocator.getInstance().get(null);
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            // Integer has no no-argument constructor, so creating it fails with a RuntimeException
            // whose cause is an InstantiationException.
            ServiceLocator.getInstance().create(Integer.class);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof InstantiationException);
        }
    }
}
