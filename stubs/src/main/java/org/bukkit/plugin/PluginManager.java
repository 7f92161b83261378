// Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the loaded plug-ins and event dispatch.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener with its event's handler list. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the handlers in registration order; a handler that throws is logged and the rest still run. */
    void callEvent(Event event);

    @Nullable Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);
}
