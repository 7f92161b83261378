/*
 * Defines the internal attachment contract that sits under the public MailAttachment api. The api
 * accessors (id, type, name, displayName, claimed, expired, expiresAt) are defaults that read the
 * internal getters, so an implementation supplies only the internal ones. fromApi turns any api
 * attachment into an internal one, passing internal instances through and rebuilding others from
 * their content by type. Expiry is derived rather than stored: receive time plus expiry duration,
 * read in the system zone, and canOpen combines that with the opened flag. A sending player goes
 * through checkRequirement and then consumeRequirement, and the receiver through apply.
 */
package net.brataza.mailBox.mail;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailBox.mail.attachments.CommandAttachment;
import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailBox.mail.attachments.MessageAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.brataza.mailbox.api.attachment.CommandContent;
import net.brataza.mailbox.api.attachment.ItemContent;
import net.brataza.mailbox.api.attachment.MailAttachment;
import net.brataza.mailbox.api.attachment.MessageContent;
import net.brataza.mailbox.api.attachment.VaultValueContent;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * The internal, mutable attachment. The api accessors are defaults over the internal ones, so
 * both forms always agree.
 *
 * @param <C> content record type
 * @param <B> the implementing class
 */
public interface IAttachment<C, B extends IAttachment<C, B>> extends MailAttachment<C> {

    /** Converts an api attachment; internal ones (including every builder result) pass through as they are. */
    static IAttachment<?, ?> fromApi(final Attachment<?> attachment) {
        Objects.requireNonNull(attachment, "attachment");
        // The same object is returned, so its id and claim state are kept; a rebuilt ITEM or
        // COMMAND attachment gets a new random id and starts unopened, with no receive time or
        // expiry.
        if (attachment instanceof IAttachment<?, ?> internal) {
            return internal;
        }
        // Each cast relies on content() matching type(); an attachment whose content record does
        // not fit its type fails here with a ClassCastException.
        return switch (attachment.type()) {
            case ITEM -> ItemAttachment.Builder.of(((ItemContent) attachment.content()).value()).build();
            case COMMAND -> CommandAttachment.Builder.of(((CommandContent) attachment.content()).command()).build();
            case MESSAGE -> MessageAttachment.Builder.of(((MessageContent) attachment.content()).message()).build();
            case VAULT_VALUE -> VaultValueAttachment.Builder.of(((VaultValueContent) attachment.content()).amount()).build();
        };
    }

    UUID getId();

    AttachmentType getType();

    Component getName();

    boolean opened();

    void setOpened(boolean opened);

    @Nullable LocalDateTime receiveTime();

    void setReceiveTime(@Nullable LocalDateTime receiveTime);

    @Nullable Duration expireDuration();

    void setExpireDuration(@Nullable Duration expireDuration);

    /** Hands the attachment to the receiver; runs on the player's thread. */
    void apply(Player player);

    /**
     * A fresh copy with a new id. With {@code keepState} false (the copy for a new mail, as in a
     * COD return) it is unopened and not yet received; the expiry duration is always kept.
     */
    B create(boolean keepState);

    /** Whether a sending player can provide this attachment; nothing is required by default. */
    default boolean checkRequirement(final Player player) {
        return true;
    }

    /** Takes what {@link #checkRequirement} asked for from the sender; false when that failed. */
    default boolean consumeRequirement(final Player player) {
        return true;
    }

    /** The icon named after the attachment. */
    default ItemStack getPreviewItem() {
        // The name is written into the stack that icon() returns; both shown implementations
        // return a clone, so their stored stack is left unchanged.
        final ItemStack preview = icon();
        // Italic is switched off only where the name sets no italic of its own, because custom
        // item names otherwise render in italics.
        preview.editMeta(meta -> meta.customName(getName().decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)));
        return preview;
    }

    default String getPlainName() {
        return PlainTextComponentSerializer.plainText().serialize(getName());
    }

    default boolean isExpired() {
        final Instant expiresAt = expiresAt();
        // Strictly after, so at the exact expiry instant the attachment still counts as live; a
        // null instant (no duration or not yet received) never expires.
        return expiresAt != null && Instant.now().isAfter(expiresAt);
    }

    default boolean canOpen() {
        // Once opened it cannot be opened again, and once expired it cannot be opened even if it
        // was never opened.
        return !opened() && !isExpired();
    }

    /** Null when there is no duration (never expires) or no receive time yet. */
    @Override
    default @Nullable Instant expiresAt() {
        final LocalDateTime received = receiveTime();
        final Duration duration = expireDuration();
        if (received == null || duration == null) {
            return null;
        }
        // For example, a receive time of 10:00 with a 2 h duration gives 12:00 local time. This is
        // converted through the server's current default zone, so a change of zone moves the
        // instant.
        return received.plus(duration).atZone(ZoneId.systemDefault()).toInstant();
    }

    @Override
    default UUID id() {
        return getId();
    }

    @Override
    default AttachmentType type() {
        return getType();
    }

    @Override
    default String name() {
        // The api name is the plain text with all formatting dropped; displayName keeps the full
        // component.
        return getPlainName();
    }

    @Override
    default Component displayName() {
        return getName();
    }

    @Override
    default boolean claimed() {
        return opened();
    }

    @Override
    default boolean expired() {
        return isExpired();
    }
}
