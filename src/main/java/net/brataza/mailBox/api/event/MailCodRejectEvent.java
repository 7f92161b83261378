/*
 * Lets Bukkit listeners cancel a receiving player's refusal of a COD mail. The receiver and mail
 * are required non-null and fixed, and the cancelled flag is the only state that changes.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailCodRejectEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player receiver;
    private final Mail mail;
    /**
     * Starts false; listeners may set it in turn, and the value left after the last one runs is
     * what isCancelled reports.
     */
    private boolean cancelled;

    public MailCodRejectEvent(final Player receiver, final Mail mail) {
        // Async only off the main thread of a running server.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.receiver = Objects.requireNonNull(receiver, "receiver");
        this.mail = Objects.requireNonNull(mail, "mail");
    }

    public Player receiver() {
        return this.receiver;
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

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
