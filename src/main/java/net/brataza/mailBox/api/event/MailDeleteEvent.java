/*
 * A Bukkit event carrying the mail that is about to be deleted. A listener stops the deletion
 * through setCancelled, and the async flag is fixed at construction from the current thread.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event fired before a mail is deleted; it fires even for a forced delete.
 */
public class MailDeleteEvent extends Event implements Cancellable {
    /**
     * One handler list shared by every instance of this event, returned by both the instance
     * method and the static lookup.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mail mail;
    private boolean cancelled;

    public MailDeleteEvent(final Mail mail) {
        // Async only when fired off the main thread; with no server set it counts as synchronous.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        // Null is refused here, so listeners can rely on mail() never returning null.
        this.mail = Objects.requireNonNull(mail, "mail");
    }

    public Mail mail() {
        return this.mail;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit finds this static method by reflection when registering listeners.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
