// Stand-in for Bukkit's org.bukkit.event.Event: an event, synchronous (main thread) or asynchronous.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(final boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return this.async;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();
}
