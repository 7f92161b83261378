package net.brataza.mailBox.service;

import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.brataza.mailBox.mail.IAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailbox.api.model.CodStatus;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Alice sells Bob a diamond cash on delivery. */
class MailCodTest extends ServiceFixture {

    /**
     * Runs after the fixture's own set-up, so the players already exist; the ten diamonds cover
     * every COD mail the tests send as Alice, each taking one.
     */
    @BeforeEach
    void seller() {
        this.server.setPermission("Alice", "mailbox.cod.send", true);
        this.alice.getInventory().addItem(ItemStack.of(DIAMOND, 10));
    }

    /**
     * Sends as the online player, so permissions, fees and the COD checks all apply, and waits for
     * the stored mail.
     */
    private Mail cod(final double price, final IAttachment<?, ?>... attachments) {
        return await(this.mails.sendFromPlayer(this.alice, this.bobUser, "Sword", "Sharp", List.of(attachments), price));
    }

    /**
     * Same send, but returns the message of the exception the future fails with, for the refusal
     * cases.
     */
    private String codFailure(final double price, final IAttachment<?, ?>... attachments) {
        return failure(this.mails.sendFromPlayer(this.alice, this.bobUser, "Sword", "Sharp", List.of(attachments), price));
    }

    @Test
    void codSendChargesTheFeeAndWaitsForPayment() {
        // With a fee of 5 and a balance of exactly 5, the zero balance asserted below shows the
        // fee was taken once and nothing more was charged to the seller.
        this.config.cod.sendFee = 5;
        this.economy.set(this.alice.getUniqueId(), 5);
        final Mail mail = stored(cod(20, item(DIAMOND, 1)).id());
        assertEquals(List.of(CodStatus.PENDING, 0.0), List.of(mail.codStatus(), this.economy.getBalance(this.alice)));
        // Wall-clock time, as the plug-in adds the duration, so a daylight-saving change in between does not matter.
        final LocalDateTime due = LocalDateTime.now().plusDays(3);
        final LocalDateTime expires = LocalDateTime.ofInstant(mail.codExpiresAt(), ZoneId.systemDefault());
        // The expiry must fall in the minute before now plus three days; due is taken after the
        // send, so the stored expiry cannot lie after it.
        assertTrue(expires.isAfter(due.minusSeconds(60)) && !expires.isAfter(due));
        // Alice's balance is now 0, so the next send passes only because this permission skips the
        // fee.
        this.server.setPermission("Alice", "mailbox.cod.fee.bypass", true);
        cod(20, item(DIAMOND, 1));
        // The refusals that follow are a price under the minimum of 1.0, no attachments at all, a
        // currency attachment among the items, and the send permission taken away.
        assertEquals("COD price must be >= 1.0", codFailure(0.5, item(DIAMOND, 1)));
        assertEquals("COD mail requires at least one attachment", codFailure(5));
        assertEquals("COD mail cannot include currency attachments", codFailure(5, item(DIAMOND, 1), VaultValueAttachment.createNew(1)));
        this.server.setPermission("Alice", "mailbox.cod.send", false);
        assertEquals("Missing mailbox.cod.send permission", codFailure(5, item(DIAMOND, 1)));
    }

    @Test
    void payCodChargesTheBuyerAndPaysTheSellerAfterTax() {
        // The tax rate is a percentage of the price: 5 on 123.45 gives 6.1725, recorded and kept
        // back as 6.17.
        this.config.cod.taxRate = 5;
        final Mail mail = cod(123.45, item(DIAMOND, 1));
        this.economy.set(this.bob.getUniqueId(), 200);
        assertEquals("Only the mail receiver can pay COD", failure(this.mails.payCod(this.alice, mail.id())));
        assertEquals(CodStatus.PAID, await(this.mails.payCod(this.bob, mail.id())).codStatus());
        // 200 - 123.45 = 76.55, so the buyer pays exactly the price and the tax comes only out of
        // the seller's side.
        assertEquals(76.55, this.economy.getBalance(this.bob), 1e-9);
        assertEquals("COD status is PAID", failure(this.mails.payCod(this.bob, mail.id())));
        // Payment reaches Alice as a new mail rather than straight into her balance, so her money
        // arrives only when she claims its attachment.
        final Mail payout = inbox(this.aliceUser).getFirst();
        assertEquals("Payment received: Sword", payout.subject());
        assertEquals(List.of(Optional.of("6.17"), Optional.of(mail.id().toString())),
            List.of(payout.metadata().getString(MailMetadataKeys.COD_TAX_AMOUNT), payout.metadata().getString(MailMetadataKeys.RELATED_MAIL_ID)));
        assertTrue(await(this.mails.claimAttachment(this.alice, payout.id(), payout.attachments().getFirst().id())));
        // 123.45 - 6.17 = 117.28, on top of Alice's starting balance of 0.
        assertEquals(117.28, this.economy.getBalance(this.alice), 1e-9);
        // Once paid, the COD mail releases its diamond to Bob.
        assertTrue(await(this.mails.claimAttachment(this.bob, mail.id(), mail.attachments().getFirst().id())));
        assertEquals(1, held(this.bob, DIAMOND));
    }

    @Test
    void payCodRefusalsAndATaxTakingEverything() {
        final Mail mail = cod(50, item(DIAMOND, 1));
        this.economy.set(this.bob.getUniqueId(), 10);
        // The amount needed is shown to two places, and the check below shows a refused payment
        // takes nothing.
        assertEquals("Insufficient funds. Need 50.00", failure(this.mails.payCod(this.bob, mail.id())));
        assertEquals(10, this.economy.getBalance(this.bob));
        this.config.cod.enabled = false;
        // Turning COD off refuses even the payment of a mail sent while it was on.
        assertEquals("Cash on Delivery requires Vault economy and cod.enabled=true", failure(this.mails.payCod(this.bob, mail.id())));
        this.config.cod.enabled = true;
        // At 150 percent the tax of 75 exceeds the price of 50; the payment still succeeds, but
        // the empty inbox shows no payout mail is sent when the tax leaves nothing for the seller.
        this.config.cod.taxRate = 150;
        this.economy.set(this.bob.getUniqueId(), 50);
        await(this.mails.payCod(this.bob, mail.id()));
        assertEquals(List.of(), inbox(this.aliceUser));
    }

    @Test
    void rejectAndAdminCancelReturnTheAttachments() {
        final Mail rejected = cod(10, item(DIAMOND, 1));
        final Mail cancelled = cod(10, item(DIAMOND, 1));
        final Mail kept = cod(10, item(DIAMOND, 1));
        // Only the receiver may reject, so the seller is refused.
        assertEquals("Only the mail receiver can reject COD", failure(this.mails.rejectCod(this.alice, rejected.id())));
        assertEquals(CodStatus.REJECTED, await(this.mails.rejectCod(this.bob, rejected.id())).codStatus());
        // A rejected mail's attachments are locked for Bob, because they go back to Alice instead.
        assertEquals("Attachments cannot be claimed when COD status is REJECTED",
            failure(this.mails.claimAttachment(this.bob, rejected.id(), rejected.attachments().getFirst().id())));
        // The boolean decides whether the items are returned: true sends a return mail as a
        // rejection does, while false only closes the mail, which still ends REJECTED as the
        // refused rejectCod below shows.
        assertEquals(CodStatus.REJECTED, await(this.mails.adminForceCancelCod("Console", cancelled.id(), true)).codStatus());
        await(this.mails.adminForceCancelCod("Console", kept.id(), false));
        assertEquals("COD status is REJECTED", failure(this.mails.rejectCod(this.bob, kept.id())));
        // Exactly two return mails arrive, each pointing at its original through RELATED_MAIL_ID,
        // so the mail cancelled with false produced none.
        final List<Mail> returned = inbox(this.aliceUser);
        assertEquals(Set.of(rejected.id().toString(), cancelled.id().toString()),
            Set.copyOf(returned.stream().map(m -> m.metadata().getString(MailMetadataKeys.RELATED_MAIL_ID).orElseThrow()).toList()));
        // The newest return belongs to the admin cancellation, so a forced cancel records the same
        // reason as Bob's own rejection.
        assertEquals(Optional.of("rejected"), returned.getFirst().metadata().getString(MailMetadataKeys.COD_RETURN_REASON));
        await(this.mails.claimAllAttachments(this.alice, returned.stream().map(Mail::id).toList()));
        // Ten diamonds, minus three sent, plus two returned, gives 9.
        assertEquals(9, held(this.alice, DIAMOND));
    }

    @Test
    void expirySweepReturnsUnpaidMailsOnce() throws InterruptedException {
        // Built as a draft so the COD lifetime can be one millisecond, which the sleep below is
        // sure to pass; waiting keeps the default three days.
        final Mail late = send(draft(this.aliceUser, this.bobUser, "Late").addAttachment(item(DIAMOND, 1)).codPrice(10).codExpireDuration(Duration.ofMillis(1)));
        final Mail waiting = cod(10, item(DIAMOND, 1));
        Thread.sleep(10);
        // Payment is refused as soon as the time is past, before any sweep has marked the mail.
        assertEquals("COD mail has expired", failure(this.mails.payCod(this.bob, late.id())));
        // The sweep returns how many mails it expired; the second run finds 0, so a mail is
        // returned only once and waiting, still within its time, is left alone.
        assertEquals(1, this.mails.processExpiredCodMails());
        assertEquals(0, this.mails.processExpiredCodMails());
        assertEquals(List.of(CodStatus.EXPIRED, CodStatus.PENDING), List.of(stored(late.id()).codStatus(), stored(waiting.id()).codStatus()));
        // The return mail carries the original's single diamond back, with the reason in both its
        // subject and its metadata.
        final Mail back = inbox(this.aliceUser).getFirst();
        assertEquals(List.of("Returned (expired): Late", Optional.of("expired")), List.of(back.subject(), back.metadata().getString(MailMetadataKeys.COD_RETURN_REASON)));
        assertEquals(1, back.attachments().size());
    }
}
