package common.factory;

import java.util.HashSet;
import java.util.Set;

public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> create() {
        return new HashSet<>();
    }
}
