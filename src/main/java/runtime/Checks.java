package runtime;

public final class Checks {
    private Checks() {
    }

    /**
     * Throws when a value that must be there is null; the name tells which expression gave it.
     */
    public static void checkNotNullValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }
}
