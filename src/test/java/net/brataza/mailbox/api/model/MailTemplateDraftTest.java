/*
 * Checks the construction rules of MailTemplateDraft, which match MailDraft's except that a
 * cash-on-delivery template may have no attachments: the subject must not be blank, the price must
 * be finite and not negative, a positive price refuses a vault value, and no key may use the
 * reserved namespace.
 */
package net.brataza.mailbox.api.model;

import static net.brataza.mailbox.api.TestFixtures.attachment;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.brataza.mailbox.api.attachment.Attachment;
import net.brataza.mailbox.api.attachment.AttachmentType;
import net.kyori.adventure.key.Key;

import org.junit.jupiter.api.Test;

class MailTemplateDraftTest {

    /**
     * Only subject, attachments and price vary; the other arguments stay fixed.
     */
    private static MailTemplateDraft template(final String subject, final List<Attachment<?>> attachments, final double price) {
        return new MailTemplateDraft(subject, "", null, attachments, false, null, null, null, null, price);
    }

    @Test
    void subjectMustNotBeBlank() {
        // A subject of only whitespace counts as blank.
        assertThrows(IllegalArgumentException.class, () -> template("  ", List.of(), 0D));
    }

    @Test
    void codTemplateRefusesVaultButMayBeEmpty() {
        assertThrows(IllegalArgumentException.class,
                () -> template("s", List.of(attachment(AttachmentType.VAULT_VALUE)), 5D));
        // With a zero price, money may be attached.
        assertDoesNotThrow(() -> template("s", List.of(attachment(AttachmentType.VAULT_VALUE)), 0D));
        // Unlike MailDraft, the attachment requirement is checked only when the template is sent.
        assertDoesNotThrow(() -> template("s", List.of(), 5D));
    }

    @Test
    void priceMustBeFiniteAndNotNegative() {
        // Even a fractional negative price is refused.
        assertThrows(IllegalArgumentException.class, () -> template("s", List.of(), -0.5D));
        assertThrows(IllegalArgumentException.class, () -> template("s", List.of(), Double.POSITIVE_INFINITY));
    }

    @Test
    void reservedMetadataKeysAreRefused() {
        // TEMPLATE_ID is reserved here as well, passed through the eleven-argument constructor.
        assertThrows(IllegalArgumentException.class, () -> new MailTemplateDraft(
                "s", "", null, List.of(), false, null, null, null, null, 0D,
                MailMetadata.of(MailMetadataKeys.TEMPLATE_ID, "x")));
        assertThrows(IllegalArgumentException.class,
                () -> MailTemplateDraft.builder().putMetadata(Key.key(MailMetadataKeys.NAMESPACE, "x"), true));
        // A key outside the namespace is accepted, and a subject is all that build needs.
        assertDoesNotThrow(() -> MailTemplateDraft.builder().subject("s").putMetadata(Key.key("shop", "x"), true).build());
    }
}
