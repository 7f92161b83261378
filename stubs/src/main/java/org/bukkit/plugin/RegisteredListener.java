// Stand-in for Bukkit's org.bukkit.plugin.RegisteredListener: one @EventHandler method of a registered listener.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.jspecify.annotations.Nullable;

public class RegisteredListener {
    private final Listener listener;
    private final Method method;
    private final @Nullable Plugin plugin;
    private final boolean ignoreCancelled;

    public RegisteredListener(final Listener listener, final Method method, final @Nullable Plugin plugin, final boolean ignoreCancelled) {
        this.listener = listener;
        this.method = method;
        this.plugin = plugin;
        this.ignoreCancelled = ignoreCancelled;
    }

    public @Nullable Plugin getPlugin() {
        return this.plugin;
    }

    /** A handler list of a super class also sees sub-class events; the method only gets those it accepts. */
    public void callEvent(final Event event) throws InvocationTargetException, IllegalAccessException {
        if (!this.method.getParameterTypes()[0].isInstance(event)) return;
        if (this.ignoreCancelled && event instanceof Cancellable c && c.isCancelled()) return;
        this.method.invoke(this.listener, event);
    }
}
