/*
 * Checks Bob's inbox operations against three mails from the system user, plus one to Alice that
 * no query for Bob may return. They cover queries with text, read, attachment, COD and metadata
 * filters, along with sorting and paging, marking mail read, and claiming one or all attachments
 * under concurrency, vetoes and COD locks. They also cover deletion with its guards and metadata
 * edits around protected keys. Every call goes through the service futures and the fixture's
 * await, and results are read back through stored or inbox to see what reached the database.
 */
package net.brataza.mailBox.service;

import static org.bukkit.Material.APPLE;
import static org.bukkit.Material.DIAMOND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.UnaryOperator;

import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailBox.mail.attachments.MessageAttachment;
import net.brataza.mailBox.mail.attachments.VaultValueAttachment;
import net.brataza.mailbox.api.event.AttachmentClaimEvent;
import net.brataza.mailbox.api.event.MailDeleteEvent;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailMetadata;
import net.brataza.mailbox.api.model.MailMetadataKeys;
import net.brataza.mailbox.api.query.AttachmentFilter;
import net.brataza.mailbox.api.query.BulkClaimResult;
import net.brataza.mailbox.api.query.BulkOperationResult;
import net.brataza.mailbox.api.query.CodFilter;
import net.brataza.mailbox.api.query.MailQuery;
import net.brataza.mailbox.api.query.MailSort;
import net.brataza.mailbox.api.query.MetadataFilter;
import net.brataza.mailbox.api.query.Page;
import net.brataza.mailbox.api.query.ReadFilter;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Bob's inbox: a plain mail, one with an item, and a read COD mail still waiting for payment (oldest first). */
class MailInboxTest extends ServiceFixture {
    /**
     * Custom metadata keys: ORDER is set on Banana in the set-up, while TAG is only written in the
     * metadata test.
     */
    private static final Key ORDER = Key.key("shop", "order");
    private static final Key TAG = Key.key("shop", "tag");
    /**
     * Sent oldest to newest, so the default newest-first order is Cherry, Banana, Apple news.
     */
    private Mail apple;
    private Mail banana;
    private Mail cherry;

    @BeforeEach
    void fillInbox() {
        this.apple = send(draft(this.users.systemUser(), this.bobUser, "Apple news").content("A red fruit"));
        // Banana is the only mail with both a claimable attachment and ORDER metadata.
        this.banana = send(draft(this.users.systemUser(), this.bobUser, "Banana").addAttachment(item(DIAMOND, 1)).putMetadata(ORDER, "7"));
        this.cherry = send(draft(this.users.systemUser(), this.bobUser, "Cherry 100%").addAttachment(item(APPLE, 1)).codPrice(5));
        // Cherry is read and COD-pending, so it is the one mail that differs from the others on
        // both the read and COD filters.
        await(this.mails.markRead(this.cherry.id(), true));
        // Shares the word Apple with Bob's first mail but belongs to Alice, so any of Bob's
        // queries that returned it would show the owner filter failing.
        send(draft(this.users.systemUser(), this.aliceUser, "Apple for Alice"));
    }

    /**
     * Builds the query from a fresh builder, runs it for Bob and keeps only the subjects in page
     * order.
     */
    private List<String> subjects(final UnaryOperator<MailQuery.Builder> query) {
        return subjects(await(this.mails.queryInbox(this.bobUser, query.apply(MailQuery.builder()).build())));
    }

    private static List<String> subjects(final Page<Mail> page) {
        return page.items().stream().map(Mail::subject).toList();
    }

    @Test
    void queryFiltersSortsAndPages() {
        // Search trims the text and ignores case, and it also matches content, since "red fruit"
        // appears only in the body of Apple news.
        assertEquals(List.of("Apple news"), subjects(q -> q.searchText(" APPLE ")));
        assertEquals(List.of("Apple news"), subjects(q -> q.searchText("red fruit")));
        // The underscore matches nothing, so it is taken as a literal character rather than as a
        // one-character wildcard.
        assertEquals(List.of(), subjects(q -> q.searchText("_")));
        // The default order is newest first, so Banana precedes Apple news, and Cherry drops out
        // as read.
        assertEquals(List.of("Banana", "Apple news"), subjects(q -> q.readFilter(ReadFilter.UNREAD)));
        assertEquals(List.of("Cherry 100%"), subjects(q -> q.readFilter(ReadFilter.READ)));
        // Cherry's apple is unclaimed but locked behind its unpaid price, so only Banana counts as
        // having unclaimed attachments.
        assertEquals(List.of("Banana"), subjects(q -> q.attachmentFilter(AttachmentFilter.HAS_UNCLAIMED)));
        assertEquals(List.of("Apple news"), subjects(q -> q.attachmentFilter(AttachmentFilter.NONE)));
        assertEquals(List.of("Cherry 100%"), subjects(q -> q.codFilter(CodFilter.PENDING)));
        assertEquals(List.of("Banana", "Apple news"), subjects(q -> q.codFilter(CodFilter.NON_COD)));
        assertEquals(List.of("Banana"), subjects(q -> q.metadataEquals(ORDER, "7")));
        assertEquals(List.of(), subjects(q -> q.metadataEquals(ORDER, "8")));
        assertEquals(List.of("Apple news", "Banana", "Cherry 100%"), subjects(q -> q.sort(MailSort.OLDEST_FIRST)));
        // Unread mails come first, newest first among them, followed by the read Cherry.
        assertEquals(List.of("Banana", "Apple news", "Cherry 100%"), subjects(q -> q.sort(MailSort.UNREAD_FIRST)));
        // Pages start at 1: with two per page in newest-first order, page 2 holds only the third
        // mail, and 3 items make ceil(3 / 2) = 2 pages.
        final Page<Mail> second = await(this.mails.queryInbox(this.bobUser, MailQuery.builder().pageSize(2).page(2).build()));
        assertEquals(List.of("Apple news"), subjects(second));
        assertEquals(List.of(3L, 2), List.of(second.totalItems(), second.totalPages()));
        // Searches by metadata across all owners rather than one inbox, and only Banana carries
        // ORDER.
        assertEquals(List.of("Banana"), subjects(await(this.mails.findByMetadata(List.of(MetadataFilter.hasKey(ORDER)), MailSort.NEWEST_FIRST, 1, 10))));
    }

    @Test
    void markReadSingleAndBulk() {
        // markRead returns the updated mail, and the line below shows the change was also stored.
        assertTrue(await(this.mails.markRead(this.apple.id(), true)).read());
        assertTrue(stored(this.apple.id()).read());
        // Only Banana is unread now, since Cherry was marked read in the set-up.
        assertEquals(1L, await(this.mails.count(this.bobUser, ReadFilter.UNREAD)));
        // Marking unread changes Apple, skips Banana because it was already unread, and leaves the
        // random id out of both lists.
        final BulkOperationResult result = await(this.mails.markReadBulk(List.of(this.apple.id(), this.banana.id(), UUID.randomUUID()), false));
        assertEquals(List.of(List.of(this.apple.id()), List.of(this.banana.id())), List.of(result.affectedIds(), result.skippedIds()));
        assertEquals(2L, await(this.mails.count(this.bobUser, ReadFilter.UNREAD)));
        final UUID unknown = UUID.randomUUID();
        // A single-mail call on an unknown id fails the future instead of being skipped.
        assertEquals("Mail not found: " + unknown, failure(this.mails.markRead(unknown, true)));
    }

    @Test
    void claimOneDeliversOnceAndNotBeforePayment() {
        final UUID diamond = this.banana.attachments().getFirst().id();
        // A double click and a claim-all beside it, begun before the first claim is stored.
        final CompletableFuture<Boolean> first = this.mails.claimAttachment(this.bob, this.banana.id(), diamond);
        final CompletableFuture<Boolean> again = this.mails.claimAttachment(this.bob, this.banana.id(), diamond);
        final CompletableFuture<BulkClaimResult> beside = this.mails.claimAllAttachments(this.bob, List.of(this.banana.id()));
        // Exactly one of the three wins: the first claim delivers, the repeat fails and the
        // claim-all finds nothing left, leaving a single diamond held.
        assertTrue(await(first));
        assertEquals("already claimed", failure(again));
        assertEquals(0, await(beside).attachmentsClaimed());
        assertEquals(1, held(this.bob, DIAMOND));
        assertTrue(stored(this.banana.id()).attachments().getFirst().claimed());
        assertEquals("already claimed", failure(this.mails.claimAttachment(this.bob, this.banana.id(), diamond)));
        // The COD lock names the mail that has to be paid first.
        assertEquals("Pay the COD price first: " + this.cherry.id(),
            failure(this.mails.claimAttachment(this.bob, this.cherry.id(), this.cherry.attachments().getFirst().id())));
        assertEquals(0, held(this.bob, APPLE));
        // An attachment past its lifetime is neither claimable nor counted as unclaimed.
        final Mail stale = send(draft(this.users.systemUser(), this.bobUser, "Stale")
            .addAttachment(new ItemAttachment(ItemStack.of(DIAMOND, 1), false, LocalDateTime.now().minusHours(1), Duration.ofMinutes(1))));
        // Created an hour ago with a one-minute lifetime, the diamond is refused as expired.
        assertEquals("expired", failure(this.mails.claimAttachment(this.bob, stale.id(), stale.attachments().getFirst().id())));
        // Banana is claimed, Stale is expired and Cherry is locked, so no mail counts as having
        // anything to claim.
        assertEquals(List.of(), subjects(q -> q.attachmentFilter(AttachmentFilter.HAS_UNCLAIMED)));
        // An expired attachment does not block an unforced delete the way an unclaimed one does.
        assertTrue(await(this.mails.delete(stale.id(), false)));
    }

    @Test
    void claimAllSkipsVetoedAndLockedAttachments() {
        // Money holds three kinds of attachment: 25 in currency, one stack of two diamonds and a
        // chat message.
        final Mail money = send(draft(this.users.systemUser(), this.bobUser, "Money").addAttachment(VaultValueAttachment.Builder.of(25).build())
            .addAttachment(item(DIAMOND, 2)).addAttachment(MessageAttachment.Builder.of(Component.text("Thanks")).build()));
        final List<UUID> ids = List.of(this.banana.id(), money.id(), this.cherry.id());
        this.vetoed.add(AttachmentClaimEvent.class);
        // A vetoed claim completes with false rather than failing.
        assertFalse(await(this.mails.claimAttachment(this.bob, this.banana.id(), this.banana.attachments().getFirst().id())));
        // Under the veto nothing is delivered, and 5 is every attachment on the three mails:
        // Banana 1, Money 3, Cherry 1.
        assertEquals(new BulkClaimResult(0, 0, 5), await(this.mails.claimAllAttachments(this.bob, ids)));
        assertEquals(List.of(0, 0.0), List.of(held(this.bob, DIAMOND), this.economy.getBalance(this.bob)));
        this.vetoed.clear();
        // With the veto lifted, 4 is Banana's diamond plus Money's three attachments, taken from
        // the two mails, and 1 is Cherry's apple, still behind its unpaid price.
        assertEquals(new BulkClaimResult(2, 4, 1), await(this.mails.claimAllAttachments(this.bob, ids)));
        // The diamonds are 1 from Banana plus 2 from Money, and the message attachment reaches Bob
        // as a chat message.
        assertEquals(List.of(3, 25.0, List.of("Thanks")), List.of(held(this.bob, DIAMOND), this.economy.getBalance(this.bob), this.bob.messages()));
        // The message attachment also counts as claimed, leaving both mails at 0.
        assertEquals(List.of(0L, 0L), List.of(stored(this.banana.id()).unclaimedAttachmentCount(), stored(money.id()).unclaimedAttachmentCount()));
    }

    @Test
    void deleteGuards() {
        // Without force, unclaimed attachments and an unpaid COD price each block deletion, and
        // each gives its own message.
        assertEquals("Mail has unclaimed attachments", failure(this.mails.delete(this.banana.id(), false)));
        assertEquals("Pay the COD price first: " + this.cherry.id(), failure(this.mails.delete(this.cherry.id(), false)));
        this.vetoed.add(MailDeleteEvent.class);
        // A vetoed delete completes with false, and in bulk the vetoed mail is listed as skipped.
        assertFalse(await(this.mails.delete(this.apple.id(), false)));
        final BulkOperationResult vetoedBulk = await(this.mails.deleteBulk(List.of(this.apple.id()), false));
        assertEquals(List.of(this.apple.id()), vetoedBulk.skippedIds());
        this.vetoed.clear();
        // With true, deleteBulk keeps the guards, so only Apple, which has nothing to claim, is
        // deleted, while Banana and Cherry are skipped.
        final BulkOperationResult guarded = await(this.mails.deleteBulk(List.of(this.apple.id(), this.banana.id(), this.cherry.id()), true));
        assertEquals(List.of(this.apple.id()), guarded.affectedIds());
        assertEquals(Set.of(this.banana.id(), this.cherry.id()), Set.copyOf(guarded.skippedIds()));
        // For a single delete, true removes Banana despite its unclaimed diamond.
        assertTrue(await(this.mails.delete(this.banana.id(), true)));
        // With false, deleteBulk deletes Cherry despite its unpaid price, and the empty inbox
        // confirms all three are gone.
        assertEquals(1, await(this.mails.deleteBulk(List.of(this.cherry.id()), false)).succeeded());
        assertEquals(List.of(), inbox(this.bobUser));
    }

    @Test
    void metadataSetRemoveAndUpdate() {
        final UUID id = this.apple.id();
        // setMetadata returns the updated mail, and the line below shows the value was also
        // stored.
        assertEquals(Optional.of("x"), await(this.mails.setMetadata(id, TAG, "x")).metadata().getString(TAG));
        assertEquals(Optional.of("x"), stored(id).metadata().getString(TAG));
        // SOURCE is reserved: setting or removing it throws at once, before any future exists.
        assertThrows(IllegalArgumentException.class, () -> this.mails.setMetadata(id, MailMetadataKeys.SOURCE, "forged"));
        assertThrows(IllegalArgumentException.class, () -> this.mails.removeMetadata(id, MailMetadataKeys.SOURCE));
        // The builder's remove and put are applied together as one change.
        await(this.mails.updateMetadata(id, b -> b.remove(TAG).put(ORDER, "9")));
        final MailMetadata updated = stored(id).metadata();
        // SOURCE still reads "api", the value given to mail sent through send.
        assertEquals(List.of(Optional.empty(), Optional.of("9"), Optional.of("api")),
            List.of(updated.getString(TAG), updated.getString(ORDER), updated.getString(MailMetadataKeys.SOURCE)));
        // Removing SOURCE inside an update fails through the future instead of throwing, and the
        // whole update is dropped, so TAG is not set to y either.
        assertInstanceOf(IllegalArgumentException.class, error(this.mails.updateMetadata(id, b -> b.remove(MailMetadataKeys.SOURCE).put(TAG, "y"))));
        assertEquals(updated, stored(id).metadata());
        await(this.mails.removeMetadata(id, ORDER));
        assertEquals(Optional.empty(), stored(id).metadata().getString(ORDER));
    }
}
