package app.text;

import java.util.Collections;
import java.util.List;

/**
 * Utilities for converting booleans to byte arrays.
 */
public final class BooleanBytes {

    /**
     * Returns a singleton list containing a single byte array that represents the provided
     * value: 1 for true, 0 for false.
     */
    public static List<byte[]> toSingleByteList(boolean initializationData) {
        // The list cannot be resized, but the byte array inside it can still be changed.
        return Collections
                .singletonList(new byte[]{initializationData ? (byte) 1 : (byte) 0});
    }
}
