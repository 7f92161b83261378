/*
 * Tells Bukkit listeners that a COD mail has expired; it holds only the required mail and cannot
 * be cancelled.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailCodExpireEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mail mail;

    public MailCodExpireEvent(final Mail mail) {
        // Marked async only when built off the main thread of a running server.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.mail = Objects.requireNonNull(mail, "mail");
    }

    public Mail mail() {
        return this.mail;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
