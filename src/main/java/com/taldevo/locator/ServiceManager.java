/*
 * One shared map from class to instance lets services find each other. register replaces any
 * earlier entry for the same class, and getService is the same lookup as get.
 */
package com.taldevo.locator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the app's services, keyed by class.
 */
public class ServiceManager {
    private static final ServiceManager instance = new ServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();

    public static ServiceManager getInstance() {
        return instance;
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T get(Class<T> type) {
        // An unregistered class gives null, since casting null succeeds.
        return type.cast(services.get(type));
    }

    public <T> T getService(Class<T> type) {
        return get(type);
    }

    public void unregister(Class<?> type) {
        services.remove(type);
    }
}
