/*
 * Keeps one lazily created instance per class, keyed by class name, in a process-wide singleton
 * built on first use through the holder class. get returns the cached instance, creating it on
 * first request; create always builds a fresh, uncached one.
 */
package app.locator;

import com.github.houbb.heaven.response.exception.CommonRuntimeException;
import com.github.houbb.heaven.util.lang.ObjectUtil;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceLocator {

    private final Map<String, Object> instances = new ConcurrentHashMap<>();
    private ThreadLocal<Map<String, Object>> scopedInstances = new ThreadLocal<>();

    /**
     * Synchronized so two threads asking for the same class at once still share one instance.
     */
    private synchronized <T> T resolve(Class<T> cls, Map<String, Object> instances) {
        requireClass(cls);
        String key = cls.getName();
        Object instance = instances.get(key);
        if (ObjectUtil.isNull(instance)) {
            instance = create(cls);
            instances.put(key, instance);
        }
        return (T) instance;
    }

    public <T> T get(Class<T> cls) {
        requireClass(cls);
        return resolve(cls, instances);
    }

    /**
     * Needs an accessible no-argument constructor; failures are rethrown wrapped in
     * CommonRuntimeException.
     */
    public <T> T create(Class<T> cls) {
        requireClass(cls);
        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new CommonRuntimeException(e);
        }
    }

    private ServiceLocator() {

    }

    private void requireClass(Class cls) {
        Objects.requireNonNull(cls, "class");
    }

    public static ServiceLocator getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ServiceLocator INSTANCE = new ServiceLocator();
    }
}
