/*
 * Covers the ways mail is sent and refused. The service-level send is checked against its COD
 * setting, the mailbox size, event vetoes and namespace permissions. A player's send charges fees,
 * takes the attached items and records source metadata, and it puts the money and items back when
 * a later step fails. The admin send ignores fees and box limits but keeps the content and COD
 * checks.
 */
package net.brataza.mailBox.service;

import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.brataza.mailBox.mail.PlayerMailUser;
import net.brataza.mailbox.api.event.MailSendEvent;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.model.PluginUser;
import net.kyori.adventure.key.Key;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MailSendTest extends ServiceFixture {

    @Test
    void sendRefusals() {
        // The COD setting is checked even for a draft sent directly rather than by a player.
        this.config.cod.enabled = false;
        assertEquals("Cash on Delivery requires Vault economy and cod.enabled=true",
            failure(this.mails.send(draft(this.aliceUser, this.bobUser, "Cod").addAttachment(item(DIAMOND, 1)).codPrice(5).build())));
        // With a limit of one, Bob's first mail fills his box, yet the system user's mail is still
        // accepted.
        this.config.mail.maxMailCount = 1;
        send(draft(this.aliceUser, this.bobUser, "First"));
        assertEquals("Mailbox is full: Bob", failure(this.mails.send(draft(this.aliceUser, this.bobUser, "Second").build())));
        send(draft(this.users.systemUser(), this.bobUser, "The system is not limited"));
        // A vetoed send stores no user either.
        this.vetoed.add(MailSendEvent.class);
        final PlayerMailUser carol = new PlayerMailUser(UUID.randomUUID(), "Carol", Key.key("carol"));
        assertEquals("MailSendEvent was cancelled", failure(this.mails.send(draft(this.aliceUser, carol, "Vetoed").build())));
        assertNull(this.database.getUser(carol.id()));
        // Players write to other namespaces only with mailbox.send.<namespace>.
        final PluginUser shop = await(this.users.registerPluginUser(this.plugin, "Shop", null));
        // The refusal concerns the namespace even though MailSendEvent is still vetoed, so the
        // permission check comes before the event.
        assertEquals("Cannot send mail to testplugin:shop", failure(this.mails.sendFromPlayer(this.alice, shop, "Hi", "x", List.of())));
        this.vetoed.clear();
        // Granting mailbox.send.testplugin lets the same send through once the veto is cleared.
        this.server.setPermission("Alice", "mailbox.send.testplugin", true);
        await(this.mails.sendFromPlayer(this.alice, shop, "Hi", "x", List.of()));
    }

    @Test
    void playerSendChargesFeesAndTakesTheItems() {
        // The player pays the mail price once plus the attachment price per attachment, not per
        // item: 10 + 2 × 1 = 12, leaving 88 of 100.
        this.config.mail.mailPrice = 10;
        this.config.mail.attachmentPrice = 2;
        this.economy.set(this.alice.getUniqueId(), 100);
        this.alice.getInventory().addItem(ItemStack.of(DIAMOND, 3));
        final Mail sent = await(this.mails.sendFromPlayer(this.alice, this.bobUser, "Gift", "<b>for you", List.of(item(DIAMOND, 2))));
        assertEquals(88, this.economy.getBalance(this.alice));
        // The two diamonds attached leave Alice's inventory: 3 - 2 = 1.
        assertEquals(1, held(this.alice, DIAMOND));
        final Mail mail = stored(sent.id());
        // The player's <b> is stored escaped with a backslash, so it stays text instead of acting
        // as a format tag.
        assertEquals("\\<b>for you", mail.content());
        final MailMetadata metadata = mail.metadata();
        // SEND_FEE records the 12 that was charged, and SENDER_WORLD records the world Alice
        // stands in.
        assertEquals(List.of(Optional.of("player"), Optional.of("12.0"), Optional.of("world")), List.of(metadata.getString(MailMetadataKeys.SOURCE),
            metadata.getString(MailMetadataKeys.SEND_FEE), metadata.getString(MailMetadataKeys.SENDER_WORLD)));
        assertEquals(this.aliceUser.id(), mail.sender().id());
    }

    @Test
    void playerSendGivesEverythingBackWhenItFails() {
        this.config.mail.mailPrice = 10;
        this.economy.set(this.alice.getUniqueId(), 100);
        this.alice.getInventory().addItem(ItemStack.of(DIAMOND, 3));
        // Each attachment alone is held, both together are not: the second fails after the first was taken.
        assertEquals("Failed to consume attachment requirements",
            failure(this.mails.sendFromPlayer(this.alice, this.bobUser, "Two", "x", List.of(item(DIAMOND, 2), item(DIAMOND, 2)))));
        // Both the mail price of 10 and the two diamonds taken for the first attachment are back.
        assertEquals(List.of(100.0, 3), List.of(this.economy.getBalance(this.alice), held(this.alice, DIAMOND)));
        this.vetoed.add(MailSendEvent.class);
        assertEquals("MailSendEvent was cancelled", failure(this.mails.sendFromPlayer(this.alice, this.bobUser, "Vetoed", "x", List.of(item(DIAMOND, 2)))));
        assertEquals(List.of(100.0, 3), List.of(this.economy.getBalance(this.alice), held(this.alice, DIAMOND)));
        this.economy.set(this.alice.getUniqueId(), 5);
        // With 5 against a price of 10, the send stops and nothing stays taken.
        assertEquals("Insufficient funds. Need 10.00", failure(this.mails.sendFromPlayer(this.alice, this.bobUser, "Poor", "x", List.of(item(DIAMOND, 2)))));
        assertEquals(List.of(5.0, 3), List.of(this.economy.getBalance(this.alice), held(this.alice, DIAMOND)));
        // None of the three failed sends left a mail behind.
        assertEquals(List.of(), inbox(this.bobUser));
    }

    @Test
    void adminSendSkipsFeesAndLimits() {
        // The box is already full and a mail price is set, yet the admin send goes through and
        // Alice is charged nothing.
        this.config.mail.maxMailCount = 1;
        this.config.mail.mailPrice = 10;
        send(draft(this.aliceUser, this.bobUser, "Fills the box"));
        // The last argument is the COD price, and 0 makes an ordinary mail that needs no
        // attachment.
        final Mail sent = await(this.mails.adminSendMail("Console", this.aliceUser, this.bobUser, "Notice", "Text", List.of(), 0));
        final Mail mail = stored(sent.id());
        assertEquals(List.of("Notice", this.aliceUser.id(), Optional.of("admin")), List.of(mail.subject(), mail.sender().id(), mail.metadata().getString(MailMetadataKeys.SOURCE)));
        assertEquals(0, this.economy.getBalance(this.alice));
        // Blank content is rejected by a thrown exception rather than through the future.
        assertThrows(IllegalArgumentException.class, () -> this.mails.adminSendMail("Console", this.aliceUser, this.bobUser, "Blank", " ", List.of(), 0));
        assertEquals("COD mail requires at least one attachment",
            failure(this.mails.adminSendMail("Console", this.aliceUser, this.bobUser, "Cod", "Text", List.of(), 5)));
    }
}
