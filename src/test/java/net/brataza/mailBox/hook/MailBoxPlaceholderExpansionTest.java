/*
 * Checks each placeholder the expansion answers for one player, read from stats warmed after two
 * sends and one read. Unknown keys and a missing player give null, and the mail cap is read from
 * the config each time a placeholder is asked for.
 */
package net.brataza.mailBox.hook;

import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.service.ServiceFixture;
import net.brataza.mailbox.api.model.Mail;
import org.junit.jupiter.api.Test;

class MailBoxPlaceholderExpansionTest extends ServiceFixture {

    private MailBoxPlaceholderExpansion expansion() {
        // Config and messages are passed as suppliers, so the config changes made later in the
        // test reach later answers.
        return new MailBoxPlaceholderExpansion("author", "1", this.stats, () -> this.config, Messages::new);
    }

    @Test
    void answersFromTheCachedStats() {
        // Bob gets two mails and reads the older, leaving one unread, one read and one unclaimed
        // diamond.
        final Mail old = send(draft(this.aliceUser, this.bobUser, "Old"));
        send(draft(this.users.systemUser(), this.bobUser, "<red>Hi").addAttachment(item(DIAMOND, 1)));
        await(this.mails.markRead(old.id(), true));
        // A cap of 2 with two mails makes remaining 0 and is_full true.
        this.config.mail.maxMailCount = 2;
        // The refreshes the sends started must not land after the warm-up's.
        this.server.waitIdle();
        await(this.stats.warmUp(this.bob.getUniqueId()));
        final MailBoxPlaceholderExpansion expansion = expansion();
        // TOTAL shows that keys match without regard to case.
        Map.ofEntries(Map.entry("unread", "1"), Map.entry("total", "2"), Map.entry("read", "1"), Map.entry("unclaimed_attachments", "1"),
                Map.entry("pending_cod", "0"), Map.entry("max", "2"), Map.entry("remaining", "0"), Map.entry("has_unread", "true"),
                Map.entry("has_pending_cod", "false"), Map.entry("is_full", "true"), Map.entry("latest_subject", "Hi"),
                Map.entry("latest_subject_raw", "<red>Hi"), Map.entry("latest_sender", "System"), Map.entry("TOTAL", "2"))
            .forEach((key, value) -> assertEquals(value, expansion.onRequest(this.bob, key), key));
        assertNull(expansion.onRequest(this.bob, "nonsense"));
        assertNull(expansion.onRequest(null, "total"));
        this.config.mail.maxMailCount = 0;
        // A cap of 0 means no limit, so remaining prints ∞ and the box is never full.
        assertEquals("∞/false", expansion.onRequest(this.bob, "remaining") + "/" + expansion.onRequest(this.bob, "is_full"));
    }
}
