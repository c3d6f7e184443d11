package collections;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CollectionFactory {
    private CollectionFactory() {
    }

    /**
     * A map that several threads may share.
     */
    public static Map newMap() {
        return new ConcurrentHashMap();
    }

    public static <T> Set<T> newSet() {
        return new HashSet<>();
    }
}
