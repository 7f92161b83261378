/*
 * Reports to Bukkit listeners that a mail's metadata changed, carrying the mail with the metadata
 * before and after. It does not implement Cancellable, so listeners cannot stop the change through
 * this event. All three values are required non-null; an empty MailMetadata, not null, stands for
 * no entries.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadata;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class MailMetadataUpdateEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Mail mail;
    /**
     * Both snapshots compare by their entry maps, so listeners can diff them through asMap.
     */
    private final MailMetadata previousMetadata;
    private final MailMetadata newMetadata;

    public MailMetadataUpdateEvent(final Mail mail, final MailMetadata previousMetadata, final MailMetadata newMetadata) {
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.mail = Objects.requireNonNull(mail, "mail");
        this.previousMetadata = Objects.requireNonNull(previousMetadata, "previousMetadata");
        this.newMetadata = Objects.requireNonNull(newMetadata, "newMetadata");
    }

    public Mail mail() {
        return this.mail;
    }

    public MailMetadata previousMetadata() {
        return this.previousMetadata;
    }

    public MailMetadata newMetadata() {
        return this.newMetadata;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
