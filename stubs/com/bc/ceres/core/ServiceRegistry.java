package com.bc.ceres.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the host platform's service registry: the services of one type, in the order they
 * were registered.
 */
public class ServiceRegistry<T> {

    private final Class<T> serviceType;
    private final Set<T> services = new LinkedHashSet<>();

    ServiceRegistry(Class<T> serviceType) {
        this.serviceType = serviceType;
    }

    public Class<T> getServiceType() {
        return serviceType;
    }

    public synchronized void addService(T service) {
        services.add(service);
    }

    public synchronized Set<T> getServices() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(services));
    }
}
