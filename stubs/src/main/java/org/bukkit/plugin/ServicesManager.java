/* Stand-in for the Paper API: services that plug-ins provide to each other, such as Vault's Economy. */
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A final class here, unlike Bukkit, where ServicesManager is an interface that the server
 * implements.
 */
public final class ServicesManager {

    private final List<RegisteredServiceProvider<?>> registrations = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new RegisteredServiceProvider<>(service, provider, plugin, priority));
    }

    /** The provider with the highest priority (the earliest among equals), or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> registration : registrations) {
            if (registration.getService() == service
                    && (best == null || registration.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) registration;
            }
        }
        return best;
    }

    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    public void unregister(Class<?> service, Object provider) {
        registrations.removeIf(r -> r.getService() == service && r.getProvider() == provider);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(r -> r.getPlugin() == plugin);
    }
}
