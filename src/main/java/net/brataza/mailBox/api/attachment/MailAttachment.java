/*
 * Extends an attachment with what a stored one needs: an id, a name and icon for display, and the
 * claimed and expired flags that canClaim combines.
 */
package net.brataza.mailbox.api.attachment;

import java.time.Instant;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

/**
 * An attachment stored with a mail: it has an id and a claim and expiry state.
 *
 * @param <C> content record type
 */
public interface MailAttachment<C> extends Attachment<C> {
    UUID id();

    /** Plain-text name, for logs and commands. */
    String name();

    Component displayName();

    ItemStack icon();

    boolean claimed();

    boolean expired();

    /** Null when the attachment never expires. */
    @Nullable Instant expiresAt();

    /**
     * The attachment's own state only; the mail's COD state is checked by
     * {@code Mail.canClaimAttachments()}.
     */
    default boolean canClaim() {
        // False if either flag is set, so an attachment that is expired but still unclaimed cannot
        // be claimed.
        return !this.claimed() && !this.expired();
    }
}
