// Stand-in for Bukkit's plug-in manager: the loaded plug-ins by name, enabling/disabling them, @EventHandler
// registration by reflection and event dispatch in registration order (sync events on the main thread only).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.Nullable;

public final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    StandInPluginManager(final StandInServer server) {
        this.server = server;
    }

    synchronized void add(final Plugin plugin) {
        this.plugins.put(plugin.getName(), plugin);
    }

    /** In load order. */
    public synchronized List<Plugin> plugins() {
        return List.copyOf(this.plugins.values());
    }

    @Override
    public synchronized @Nullable Plugin getPlugin(final String name) {
        return this.plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(final String name) {
        final Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** A plug-in whose onEnable throws is logged and disabled again, as Paper does. */
    void enablePlugin(final Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || javaPlugin.isEnabled()) return;
        try {
            javaPlugin.setEnabled(true);
        } catch (final Throwable t) {
            StandInServer.error("Error while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then drops the plug-in's tasks, services and listeners. */
    void disablePlugin(final Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) return;
        try {
            javaPlugin.setEnabled(false);
        } catch (final Throwable t) {
            StandInServer.error("Error while disabling " + plugin.getName(), t);
        }
        this.server.getScheduler().cancelTasks(plugin);
        this.server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException in this case rather than
        // IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and cannot register listeners");
        final Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (final Method method : methods) {
            final EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            // Bukkit logs such a method as an invalid signature and skips it. This stub throws
            // instead, so the listener's remaining handlers are not registered.
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("An @EventHandler method must take one event: " + method);
            }
            method.setAccessible(true);
            // The handler's priority is never read, so listeners run purely in registration order,
            // whereas Bukkit calls them from LOWEST to MONITOR.
            handlerList(method.getParameterTypes()[0])
                    .register(new RegisteredListener(listener, method, plugin, handler.ignoreCancelled()));
        }
    }

    /** Like Bukkit, the static getHandlerList() of the event class or of the nearest super class declaring one. */
    private static HandlerList handlerList(final Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null && type != Event.class; type = type.getSuperclass()) {
            try {
                final Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (final NoSuchMethodException e) {
                // try the super class
            } catch (final ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot read the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalArgumentException(eventClass.getName() + " has no static getHandlerList()");
    }

    @Override
    public void callEvent(final Event event) {
        if (event.isAsynchronous() && this.server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " is asynchronous but was called on the main thread");
        }
        if (!event.isAsynchronous() && !this.server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " is synchronous but was called off the main thread");
        }
        final List<RegisteredListener> listeners = new ArrayList<>(Arrays.asList(event.getHandlers().getRegisteredListeners()));
        for (final RegisteredListener listener : listeners) {
            try {
                listener.callEvent(event);
            } catch (final InvocationTargetException e) {
                StandInServer.error("Could not pass " + event.getEventName() + " to " + name(listener.getPlugin()), e.getCause());
            } catch (final IllegalAccessException e) {
                StandInServer.error("Could not pass " + event.getEventName() + " to " + name(listener.getPlugin()), e);
            }
        }
    }

    private static String name(final @Nullable Plugin plugin) {
        return plugin != null ? plugin.getName() : "a listener";
    }
}
