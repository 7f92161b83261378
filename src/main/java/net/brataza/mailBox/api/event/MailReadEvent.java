/*
 * Tells Bukkit listeners that a mail's read flag changes, with newReadState giving the target
 * value; the event cannot be cancelled.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailReadEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mail mail;
    private final boolean newReadState;

    public MailReadEvent(final Mail mail, final boolean newReadState) {
        // Async only when built off the main thread of a running server; the state flag is stored
        // as given.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.mail = Objects.requireNonNull(mail, "mail");
        this.newReadState = newReadState;
    }

    public Mail mail() {
        return this.mail;
    }

    public boolean newReadState() {
        return this.newReadState;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
