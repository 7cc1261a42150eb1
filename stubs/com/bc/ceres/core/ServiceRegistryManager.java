/*
 * Keeps one registry per service type, made on first request.
 */
package com.bc.ceres.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform's registry manager: one ServiceRegistry per service type.
 */
public class ServiceRegistryManager {

    private static final ServiceRegistryManager instance = new ServiceRegistryManager();
    private final Map<Class<?>, ServiceRegistry<?>> registries = new HashMap<>();

    public static ServiceRegistryManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> ServiceRegistry<T> getServiceRegistry(Class<T> serviceType) {
        return (ServiceRegistry<T>) registries.computeIfAbsent(serviceType, ServiceRegistry::new);
    }
}
