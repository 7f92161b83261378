/*
 * A Bukkit event holding the draft and the merged metadata of a mail that is about to be stored. A
 * listener that sets cancelled stops the store, and the async flag comes from the thread that
 * builds the event.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailMetadata;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Cancellable event fired before a mail is stored. The metadata is the merged set the mail will
 * carry, including MailBox's own keys, which the draft alone does not hold.
 */
public class MailSendEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final MailDraft draft;
    private final MailMetadata metadata;
    private boolean cancelled;

    /**
     * The event must be called on the thread that built it, because Bukkit checks the async flag
     * against the calling thread when the event is fired.
     */
    public MailSendEvent(final MailDraft draft, final MailMetadata metadata) {
        // Async only when fired off the main thread; with no server set it counts as synchronous.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.draft = Objects.requireNonNull(draft, "draft");
        // Both parts are required; a null draft or null metadata throws NullPointerException
        // naming the missing part.
        this.metadata = Objects.requireNonNull(metadata, "metadata");
    }

    public MailDraft draft() {
        return this.draft;
    }

    public MailMetadata metadata() {
        return this.metadata;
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
