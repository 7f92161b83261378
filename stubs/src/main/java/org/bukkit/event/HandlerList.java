// Stand-in for Bukkit's org.bukkit.event.HandlerList: the listeners of one event class, in priority order.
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
        ALL.forEach(list -> list.unregister(plugin));
    }

    public static void unregisterAll(final Listener listener) {
        ALL.forEach(list -> list.unregister(listener));
    }

    /** Inserted after every listener of the same or an earlier priority. */
    public synchronized void register(final RegisteredListener listener) {
        int index = 0;
        while (index < this.listeners.size()
                && this.listeners.get(index).getPriority().compareTo(listener.getPriority()) <= 0) index++;
        this.listeners.add(index, listener);
    }

    public void unregister(final Plugin plugin) {
        this.listeners.removeIf(l -> l.getPlugin() == plugin);
    }

    public void unregister(final Listener listener) {
        this.listeners.removeIf(l -> l.getListener() == listener);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return this.listeners.toArray(new RegisteredListener[0]);
    }
}
