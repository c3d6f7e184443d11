package runtime;

/**
 * Marks a constructor that exists only to be called from outside its class.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
