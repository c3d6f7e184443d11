package app.locator;

import exceptions.ServiceException;
import lang.ObjectChecks;
import validation.Arguments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceLocator {

    private final Map<String, Object> instances = new ConcurrentHashMap<>();
    private ThreadLocal<Map<String, Object>> scopedInstances = new ThreadLocal<>();

    private <T> T resolve(Class<T> cls, Map<String, Object> instances) {
        requireClass(cls);
        String key = cls.getName();
        Object instance = instances.get(key);
        if (ObjectChecks.isNull(instance)) {
            instance = create(cls);
            instances.put(key, instance);
        }
        return (T) instance;
    }

    public <T> T get(Class<T> cls) {
        requireClass(cls);
        return resolve(cls, instances);
    }

    public <T> T create(Class<T> cls) {
        requireClass(cls);
        try {
            return cls.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ServiceException(e);
        }
    }

    private ServiceLocator() {

    }

    private void requireClass(Class cls) {
        Arguments.requireNonNull(cls, "class");
    }

    public static ServiceLocator getInstance() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        private static final ServiceLocator INSTANCE = new ServiceLocator();
    }
}
