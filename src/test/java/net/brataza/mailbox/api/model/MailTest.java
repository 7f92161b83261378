/*
 * Tests the claim logic that Mail provides as defaults, using a record whose COD status and
 * attachments vary while every other member is a constant. Attachments can be claimed only under a
 * status that unlocks them, and only attachments that are neither claimed nor expired count as
 * unclaimed.
 */
package net.brataza.mailbox.api.model;

import static net.brataza.mailbox.api.TestFixtures.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.brataza.mailbox.api.TestFixtures;
import net.brataza.mailbox.api.attachment.MailAttachment;

import org.junit.jupiter.api.Test;

class MailTest {

    /** Only the members the claim defaults read vary; the rest is fixed. */
    private record TestMail(CodStatus codStatus, List<MailAttachment<?>> attachments) implements Mail {
        @Override
        public UUID id() {
            return new UUID(0L, 1L);
        }

        @Override
        public MailUser sender() {
            // Makes a fresh user, with a new random id, on every call.
            return TestFixtures.user("sender");
        }

        @Override
        public MailUser receiver() {
            return TestFixtures.user("receiver");
        }

        @Override
        public String subject() {
            return "subject";
        }

        @Override
        public String content() {
            return "";
        }

        @Override
        public Instant sentAt() {
            return Instant.EPOCH;
        }

        @Override
        public boolean read() {
            return false;
        }
    }

    @Test
    void onlyNoneAndPaidUnlockAttachments() {
        // The loop covers every value, so any new CodStatus must fall on one side of this rule for
        // the test to pass: only NONE and PAID unlock.
        for (final CodStatus status : CodStatus.values()) {
            final boolean open = status == CodStatus.NONE || status == CodStatus.PAID;
            assertEquals(open, new TestMail(status, List.of()).canClaimAttachments(), status.name());
        }
    }

    @Test
    void lockedMailReportsNothingUnclaimed() {
        final List<MailAttachment<?>> open = List.of(stored(false, false));
        final Mail pending = new TestMail(CodStatus.PENDING, open);
        assertFalse(pending.hasUnclaimedAttachments());
        // PENDING locks the mail, so its one unclaimed attachment counts as 0, while the same list
        // under PAID counts 1.
        assertEquals(0L, pending.unclaimedAttachmentCount());

        final Mail paid = new TestMail(CodStatus.PAID, open);
        assertTrue(paid.hasUnclaimedAttachments());
        assertEquals(1L, paid.unclaimedAttachmentCount());
    }

    @Test
    void claimedAndExpiredAttachmentsDoNotCount() {
        // Of four attachments one is claimed and one expired, which leaves 2.
        final Mail mail = new TestMail(CodStatus.NONE,
                List.of(stored(false, false), stored(true, false), stored(false, true), stored(false, false)));
        assertEquals(2L, mail.unclaimedAttachmentCount());

        final Mail done = new TestMail(CodStatus.NONE, List.of(stored(true, false), stored(false, true)));
        // Nothing here can be claimed, so hasUnclaimedAttachments is false even though the list is
        // not empty.
        assertFalse(done.hasUnclaimedAttachments());
    }

    @Test
    void attachmentIsClaimableOnlyWhenNeitherClaimedNorExpired() {
        assertTrue(stored(false, false).canClaim());
        assertFalse(stored(true, false).canClaim());
        assertFalse(stored(false, true).canClaim());
    }
}
