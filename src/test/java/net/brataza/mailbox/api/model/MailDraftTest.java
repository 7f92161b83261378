/*
 * Checks that MailDraft validates when it is made, through both its constructor and its builder. A
 * positive price makes the draft cash on delivery and ties it to its attachments, price and expiry
 * must be in range, and metadata may not use the reserved mailbox namespace. A refused builder
 * call must leave the builder's earlier state intact.
 */
package net.brataza.mailbox.api.model;

import static net.brataza.mailbox.api.TestFixtures.attachment;
import static net.brataza.mailbox.api.TestFixtures.user;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.kyori.adventure.key.Key;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.Test;

class MailDraftTest {
    private static final Key CUSTOM = Key.key("shop", "order");

    /**
     * Sender a, receiver b and a fixed subject are used, so each test varies only attachments,
     * price and expiry; a null expiry passes validation.
     */
    private static MailDraft draft(final List<Attachment<?>> attachments, final double price, final @Nullable Duration expiry) {
        return new MailDraft(user("a"), user("b"), "subject", "", attachments, false, price, expiry);
    }

    @Test
    void codNeedsAnAttachmentAndRefusesVault() {
        // A positive price makes the draft cash on delivery, and with no attachments there is
        // nothing to pay for, so the draft is refused.
        assertThrows(IllegalArgumentException.class, () -> draft(List.of(), 5D, null));
        // One vault-value attachment is enough to refuse a cash-on-delivery draft, even next to a
        // valid item.
        assertThrows(IllegalArgumentException.class,
                () -> draft(List.of(attachment(AttachmentType.ITEM), attachment(AttachmentType.VAULT_VALUE)), 5D, null));
        assertDoesNotThrow(() -> draft(List.of(attachment(AttachmentType.ITEM)), 5D, null));
        // A zero price is not COD, so money may be attached.
        assertDoesNotThrow(() -> draft(List.of(attachment(AttachmentType.VAULT_VALUE)), 0D, null));
    }

    @Test
    void priceMustBeFiniteAndNotNegative() {
        assertThrows(IllegalArgumentException.class, () -> draft(List.of(), -1D, null));
        assertThrows(IllegalArgumentException.class, () -> draft(List.of(), Double.NaN, null));
    }

    @Test
    void expiryMustBePositiveWhenGiven() {
        final List<Attachment<?>> item = List.of(attachment(AttachmentType.ITEM));
        // Zero counts as not positive and is refused along with negatives, while null, as the
        // helper's other calls pass it, means no expiry.
        assertThrows(IllegalArgumentException.class, () -> draft(item, 5D, Duration.ZERO));
        assertThrows(IllegalArgumentException.class, () -> draft(item, 5D, Duration.ofHours(-1)));
        assertDoesNotThrow(() -> draft(item, 5D, Duration.ofHours(1)));
    }

    @Test
    void reservedMetadataKeysAreRefused() {
        final MailMetadata reserved = MailMetadata.of(MailMetadataKeys.SOURCE, MailMetadataKeys.SOURCE_API);
        assertThrows(IllegalArgumentException.class, () -> new MailDraft(
                user("a"), user("b"), "s", "", List.of(), false, 0D, null, reserved));
        // Any key in the namespace is reserved, declared in MailMetadataKeys or not.
        assertThrows(IllegalArgumentException.class,
                () -> MailDraft.builder().putMetadata(Key.key(MailMetadataKeys.NAMESPACE, "other"), "x"));
    }

    @Test
    void refusedMetadataReplacementKeepsEarlierEntries() {
        final MailDraft.Builder builder = MailDraft.builder()
                .sender(user("a")).receiver(user("b")).subject("s")
                .putMetadata(CUSTOM, 7);
        // Replacing all metadata with a map that holds a reserved key is refused as a whole.
        assertThrows(IllegalArgumentException.class,
                () -> builder.metadata(Map.of(MailMetadataKeys.SOURCE, "x")));
        // The earlier CUSTOM entry of 7 survives the refused replacement.
        assertEquals(7, builder.build().metadata().getInt(CUSTOM).orElseThrow());
    }
}
