package org.esa.snap.core.util;

import com.bc.ceres.core.ServiceRegistry;

/**
 * Stand-in for the host platform's service loader: registers the services that
 * java.util.ServiceLoader finds in META-INF/services, in file order.
 */
public class ServiceLoader {

    private ServiceLoader() {
    }

    public static <T> void loadServices(ServiceRegistry<T> registry) {
        for (T service : java.util.ServiceLoader.load(registry.getServiceType())) {
            registry.addService(service);
        }
    }
}
