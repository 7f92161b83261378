// Stand-in for Bukkit's services manager: providers registered by class, the highest priority wins.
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
        this.providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable RegisteredServiceProvider<T> getRegistration(final Class<T> service) {
        RegisteredServiceProvider<?> best = null;
        for (final RegisteredServiceProvider<?> provider : this.providers) {
            if (provider.getService() == service && (best == null || provider.getPriority().compareTo(best.getPriority()) > 0)) best = provider;
        }
        return (RegisteredServiceProvider<T>) best;
    }

    @Override
    public <T> @Nullable T load(final Class<T> service) {
        final RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration != null ? registration.getProvider() : null;
    }

    @Override
    public void unregisterAll(final Plugin plugin) {
        this.providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
