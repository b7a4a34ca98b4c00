/*
 * Services are looked up by class: getService and getServices return values directly, and the two
 * provider methods return a ServiceProvider for the class.
 */
package app.components;

import app.providers.ServiceProvider;
import java.util.Set;

/** Looks up a registered service (one instance, or the set of all instances) by its class. */
public interface ServiceLocator {
    Object getService(Class cls);

    Set getServices(Class cls);

    ServiceProvider getServiceProvider(Class cls);

    ServiceProvider getServicesProvider(Class cls);
}
