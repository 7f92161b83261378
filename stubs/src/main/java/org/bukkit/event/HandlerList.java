// Stand-in for Bukkit's org.bukkit.event.HandlerList: the listeners of one event class, in registration order.
package org.bukkit.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> listeners = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public static void unregisterAll(final Plugin plugin) {
        ALL.forEach(list -> list.listeners.removeIf(l -> l.getPlugin() == plugin));
    }

    public void register(final RegisteredListener listener) {
        // This stub adds a listener that is already registered a second time, where Bukkit throws
        // IllegalStateException.
        this.listeners.add(listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return this.listeners.toArray(new RegisteredListener[0]);
    }
}
