// Stand-in for Bukkit's org.bukkit.plugin.RegisteredServiceProvider: one provider registered for a service.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final Class<T> service;
    private final Plugin plugin;
    private final T provider;

    /**
     * Bukkit's provider also takes and keeps a ServicePriority; this one has none.
     */
    public RegisteredServiceProvider(final Class<T> service, final T provider, final Plugin plugin) {
        this.service = service;
        this.plugin = plugin;
        this.provider = provider;
    }

    public Class<T> getService() {
        return this.service;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public T getProvider() {
        return this.provider;
    }
}
