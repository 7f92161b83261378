// Stand-in for Bukkit's services manager: providers registered by class; all are registered at the same (Normal)
// priority, so the earliest registration wins.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

public final class StandInServices implements ServicesManager {
    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(final Class<T> service, final T provider, final Plugin plugin, final ServicePriority priority) {
        this.providers.add(new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        return (RegisteredServiceProvider<T>) this.providers.stream().filter(p -> p.getService() == service).findFirst().orElse(null);
    }

    public <T> @Nullable T load(final Class<T> service) {
        final RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration != null ? registration.getProvider() : null;
    }

    void unregisterAll(final Plugin plugin) {
        this.providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
