/*
 * Read-only view of a sent mail. The defaults describe a plain mail with empty metadata, price 0
 * and status NONE, so only implementations that support COD need to override those methods. The
 * COD checks and the attachment counts below all derive from codStatus.
 */
package net.brataza.mailbox.api.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.brataza.mailbox.api.attachment.MailAttachment;

import org.jspecify.annotations.Nullable;

public interface Mail {
    UUID id();

    MailUser sender();

    MailUser receiver();

    String subject();

    String content();

    Instant sentAt();

    boolean read();

    List<MailAttachment<?>> attachments();

    default MailMetadata metadata() {
        return MailMetadata.empty();
    }

    default double codPrice() {
        return 0D;
    }

    default CodStatus codStatus() {
        return CodStatus.NONE;
    }

    default @Nullable Instant codExpiresAt() {
        return null;
    }

    default @Nullable Instant codPaidAt() {
        return null;
    }

    default boolean isCod() {
        return this.codStatus() != CodStatus.NONE;
    }

    default boolean isCodPending() {
        return this.codStatus() == CodStatus.PENDING;
    }

    /**
     * Attachments can be claimed only when there is no COD or it is PAID; PENDING, REJECTED and
     * EXPIRED all lock them.
     */
    default boolean canClaimAttachments() {
        final CodStatus status = this.codStatus();
        return status == CodStatus.NONE || status == CodStatus.PAID;
    }

    default boolean hasUnclaimedAttachments() {
        if (!this.canClaimAttachments()) {
            return false;
        }
        // An attachment counts only if it is neither claimed nor expired.
        return this.attachments().stream()
                .anyMatch(attachment -> !attachment.claimed() && !attachment.expired());
    }

    default long unclaimedAttachmentCount() {
        if (!this.canClaimAttachments()) {
            return 0L;
        }
        // For example, three attachments with one claimed and one expired give 1, and any count is
        // 0 while the COD is PENDING.
        return this.attachments().stream()
                .filter(attachment -> !attachment.claimed() && !attachment.expired())
                .count();
    }
}
