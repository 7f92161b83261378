/*
 * Carries one player's attempt to claim one attachment of one mail to Bukkit listeners, any of
 * which may cancel it through setCancelled. All three references are required non-null and fixed
 * at construction, so the cancelled flag is the event's only mutable state.
 */
package net.brataza.mailbox.api.event;

import java.util.Objects;

import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.model.Mail;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AttachmentClaimEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Mail mail;
    private final MailAttachment<?> attachment;
    private boolean cancelled;

    public AttachmentClaimEvent(final Player player, final Mail mail, final MailAttachment<?> attachment) {
        // The async flag is true only when a server exists and the constructing thread is not the
        // main thread; with no server present, as in plain unit tests, the event is built as
        // synchronous.
        super(Bukkit.getServer() != null && !Bukkit.isPrimaryThread());
        this.player = Objects.requireNonNull(player, "player");
        this.mail = Objects.requireNonNull(mail, "mail");
        this.attachment = Objects.requireNonNull(attachment, "attachment");
    }

    /**
     * 受け取りを試みたプレイヤーを返します。
     *
     * @return プレイヤー
     */
    public Player player() {
        return this.player;
    }

    /**
     * Mailを返します。
     *
     * @return メール
     */
    public Mail mail() {
        return this.mail;
    }

    /**
     * 受け取り対象の添付ファイルを返します。
     *
     * @return 添付ファイル
     */
    public MailAttachment<?> attachment() {
        return this.attachment;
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
     * Bukkit finds the listener list through this static method, and it returns the same list as
     * getHandlers.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
