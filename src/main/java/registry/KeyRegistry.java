/*
 * Two process-wide registries, primary and secondary, each own one Section whose map is shared by
 * every caller. ConcurrentHashMap lets threads read and write it at the same time but rejects null
 * keys and null values.
 */
package registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry of keys: its section's entries map each registered key to its value.
 */
public final class KeyRegistry {
    private static final KeyRegistry PRIMARY = new KeyRegistry();
    private static final KeyRegistry SECONDARY = new KeyRegistry();

    private final Section section = new Section();

    public static KeyRegistry primary() {
        return PRIMARY;
    }

    public static KeyRegistry secondary() {
        return SECONDARY;
    }

    public Section getSection() {
        return section;
    }

    public static final class Section {
        private final Map<String, Object> entries = new ConcurrentHashMap<>();

        public Map<String, Object> getEntries() {
            return entries;
        }
    }
}
