/*
 * Walks a player's own inbox through its dialogs: paging, search, sort and filter, the selection
 * screen with bulk read, claim and delete, and one mail's view with claim, mark unread, reply and
 * delete. Mails come from admin send or sendItems. Each step reads the dialog the last click left
 * open.
 */
package net.brataza.mailBox.console;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Jobs 1 (own inbox) and 2 (read a mail), as a player clicks through them. */
class InboxJobsTest extends ConsoleFixture {

    @Test
    void pagesSearchesSortsAndFilters() throws IOException {
        // Two mails per page, so three mails span two pages.
        start("mail:\n  inboxPageSize: 2\n");
        run("join alice", "cmd console mail admin send alice \"Apple 1\" a", "cmd console mail admin send alice \"Pear 2\" b",
                "cmd console mail admin send alice \"Apple 3\" c", "cmd alice mail");
        final String first = run("dialog alice");
        // Newest comes first by default, so Apple 3 and Pear 2 fill page one and Apple 1 moves to
        // page two.
        assertHas(first, "Mailbox (1/2)", "3 mails, 3 unread", "Apple 3 - System", "Pear 2");
        assertLacks(first, "Apple 1");
        link("alice", "Next");
        assertHas(run("dialog alice"), "Mailbox (2/2)", "Apple 1");

        // The lowercase search still finds both Apple mails.
        press("alice", "Search", "search=apple");
        final String found = run("dialog alice");
        assertHas(found, "2 mails", "Apple 3");
        assertLacks(found, "Pear");
        // Changing the sort from Newest puts Apple 1 before Apple 3.
        link("alice", "[Sort: Newest]");
        final String oldest = run("dialog alice");
        assertTrue(oldest.indexOf("Apple 1") < oldest.indexOf("Apple 3"), oldest);
        // No mail has been read, so the list behind [Read] is empty.
        link("alice", "[Read]");
        assertHas(run("dialog alice"), "0 mails", "No mails here.");
        // Emptying the last page moves back a page and keeps the action's result.
        link("alice", "[x]");
        link("alice", "Next");
        press("alice", "Select");
        press("alice", "Select page");
        press("alice", "Delete");
        press("alice", "Submit");
        assertHas(run("dialog alice"), "Select mails (1/1)", "1 mail(s) deleted, 0 skipped.");
    }

    @Test
    void selectionMarksReadClaimsAndDeletes() {
        run("join alice", "join bob");
        sendItems("bob", "alice", "Gift", "", "diamond");
        run("cmd console mail admin send alice Note n", "cmd alice mail");
        press("alice", "Select");
        // Each mail is a boolean input labelled with an unread dot, its subject and its sender,
        // and it starts as false.
        assertHas(run("dialog alice"), "[● Note - System] (boolean) = \"false\"");
        press("alice", "Select page");
        // Both Gift and Note are marked.
        assertHas(press("alice", "Mark read") + run("dialog alice"), "2 mail(s) marked as read.");
        press("alice", "Select page");
        press("alice", "Claim all");
        // Only Gift has an attachment, so one attachment comes from one mail.
        assertHas(run("dialog alice", "inv alice"), "Claimed 1 attachment(s) from 1 mail(s)", "0: diamond (diamond x3)");
        press("alice", "Select page");
        press("alice", "Delete");
        press("alice", "Submit");
        assertHas(run("dialog alice"), "2 mail(s) deleted, 0 skipped.", "No mails here.");
    }

    @Test
    void readsClaimsMarksUnreadRepliesAndDeletes() {
        run("join alice", "join bob");
        sendItems("bob", "alice", "Gift", "", "diamond", "stone");
        run("cmd alice mail");
        link("alice", "Gift");
        // Opening the mail marks it read, so the unread placeholder drops to 0.
        assertHas(run("dialog alice", "papi alice %mailbox_unread%"), "[alice dialog] Gift", "From: bob", "\n0");
        link("alice", "[Claim]");
        // The diamond row now reads Claimed, while the stones stay for Claim all.
        assertHas(run("dialog alice", "inv alice"), "diamond x3\n  | Claimed", "0: diamond (diamond x3)");
        press("alice", "Claim all");
        assertHas(run("inv alice"), "1: stone (stone x3)");

        press("alice", "Mark unread");
        // Mark unread returns to the inbox, where the mail shows the unread dot again.
        assertHas(run("dialog alice"), "Mailbox (1/1)", "● Gift");
        link("alice", "Gift");
        link("alice", "[Reply]");
        // Reply fills in the sender as recipient and puts Re: before the subject.
        assertHas(run("dialog alice"), "recipient [Recipient] (text) = \"bob\"", "subject [Subject] (text) = \"Re: Gift\"");
        press("alice", "Back");
        // Back leaves the reply form for the mail view, whose Delete is confirmed through Submit.
        press("alice", "Delete");
        press("alice", "Submit");
        assertHas(run("dialog alice"), "No mails here.");
    }
}
