// Stand-in for Bukkit's org.bukkit.plugin.ServicesManager: providers of services (e.g. an economy) by class.
package org.bukkit.plugin;

import org.jspecify.annotations.Nullable;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The earliest registration still in place. */
    <T> @Nullable RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
