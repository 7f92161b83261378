/*
 * Drives the plug-in through console lines to check the admin paths: an operator managing another
 * player's inbox through its dialogs, and the console running the /mail admin subcommands. Each
 * test sets up players with join and op, then sends mails with sendItems or admin send. It reads
 * the printed dialogs, lists and inventories and checks their labels and counts. Mail and
 * attachment ids are taken from printed output with idAfter and passed into later commands, so
 * each step relies on the text an earlier one printed.
 */
package net.brataza.mailBox.console;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Jobs 7 (manage another user's inbox in its screens) and 8 (the /mail admin commands). */
class AdminJobsTest extends ConsoleFixture {

    /**
     * The op opens bob's inbox, adds metadata, edits the mail, confiscates its attachment and
     * sends a system mail. Bob then sees both mails and no claim link, since the only attachment
     * was taken.
     */
    @Test
    void aManagerEditsAnotherInbox() {
        run("join alice", "join bob", "join admin", "op admin");
        // The system mailbox is addressable before any system mail exists.
        assertHas(run("cmd admin mail inbox mailbox:system", "dialog admin"), "Mailbox (1/1) [System] [Admin]");
        sendItems("alice", "bob", "Gift", "", "diamond");
        run("cmd admin mail inbox bob");
        assertHas(run("dialog admin"), "Mailbox (1/1) [bob] [Admin]");
        // link finds the label in the printed dialog, so this opens the Gift mail from the
        // listing.
        link("admin", "Gift");
        press("admin", "Metadata");
        // The button's output and a fresh dialog print are joined, so the metadata row is found in
        // either one.
        assertHas(press("admin", "Set", "meta_key=shop:order", "meta_value=7") + run("dialog admin"), "shop:order = 7 [Edit] [Remove]");
        press("admin", "Back");
        press("admin", "Edit");
        assertHas(press("admin", "Submit", "subject=Fixed", "content=Body"), "[admin] Mail updated.");
        press("admin", "Manage attachments");
        link("admin", "[Confiscate]");
        // Confiscating moves the three diamonds that sendItems attached into the admin's first
        // slot.
        assertHas(run("inv admin"), "0: diamond (diamond x3)");
        press("admin", "Back");
        press("admin", "Back to inbox");
        press("admin", "Send as system");
        // Bob never opened his inbox, so the count covers Gift as well as Notice.
        assertHas(press("admin", "Send", "subject=Notice", "content=Hello"), "[bob] You have 2 new mail(s).");

        run("cmd bob mail");
        assertHas(run("dialog bob"), "Notice - System", "Fixed - alice");
        assertLacks(run("dialog bob"), "[Claim]");
        // Viewing alone (no manage node) shows no admin tools.
        run("perm alice mailbox.inbox.others", "cmd alice mail inbox bob");
        assertLacks(run("dialog alice"), "[Admin]", "Send as system");
    }

    /**
     * Runs each admin subcommand from the console against one mail, whose id is read from the send
     * reply.
     */
    @Test
    void adminCommandsReadEditTagListAndDeleteAMail() {
        run("join bob");
        final String id = idAfter(run("cmd console mail admin send bob \"First news\" hello there"), "Mail");
        assertHas(run("cmd console mail admin list bob"), "bob (1 total, page 1/1)", id + " First news | from System | UNREAD");
        assertHas(run("cmd console mail admin read " + id + " true"), "Mail " + id + " read = true.");
        assertHas(run("cmd console mail admin edit " + id + " subject Second news"), "Mail " + id + " edited.");
        run("cmd console mail admin meta set " + id + " shop:order 7");
        // Writing a key in the mailbox namespace is refused, while the source key set by admin
        // send is listed as read-only.
        assertHas(run("cmd console mail admin meta set " + id + " mailbox:source x"), "reserved");
        assertHas(run("cmd console mail admin meta list " + id), "shop:order = 7", "mailbox:source = admin [readonly]");
        run("cmd console mail admin meta remove " + id + " shop:order");
        final String info = run("cmd console mail admin info " + id);
        assertHas(info, "Subject: Second news", "Read: true", "Content: hello there");
        assertLacks(info, "shop:order");
        // The unread filter finds nothing, because the mail was marked read above.
        assertHas(run("cmd console mail admin list bob 1 unread"), "(0 total");
        assertHas(run("cmd console mail admin delete " + id), "Mail " + id + " deleted.");
        assertHas(run("cmd console mail admin info " + id), "Mail " + id + " not found.");
    }

    /**
     * The 7d expiration gives attachments an expiry, which the single-attachment reset below must
     * keep.
     */
    @Test
    void adminCommandsHandleAttachmentsCodAndBulkDeletion() throws IOException {
        start("mail:\n  expiration: 7d\n");
        run("join alice", "join bob", "join admin", "op admin");
        sendItems("alice", "bob", "Gift", "", "diamond");
        sendItems("alice", "bob", "Sale", "30", "stone");
        final String cod = run("cmd console mail admin list bob 1 cod");
        assertHas(cod, "(1 total", "Sale | from alice | UNREAD, COD=PENDING, att=0/1");
        // The id taken here is used as Gift's in every later step.
        final String gift = idAfter(run("cmd console mail admin list bob 1 unclaimed"), "total");
        // The attachment id is the first id after the Attachments header of the info output.
        final String attachment = idAfter(run("cmd console mail admin info " + gift), "Attachments (1)");
        // The admin runs the claim, so the diamonds land in the admin's inventory rather than
        // bob's.
        assertHas(run("cmd admin mail admin attachment claim " + gift, "inv admin"), "Claimed 1 attachment(s)", "0: diamond (diamond x3)");
        assertHas(run("cmd console mail admin attachment reset " + gift), "Attachments of mail " + gift + " reset.");
        assertHas(run("cmd console mail admin list bob 1 unclaimed"), "Gift | from alice | UNREAD, att=1/1");
        // Reset of one attachment keeps its expiry.
        assertHas(run("cmd console mail admin attachment reset " + gift + " " + attachment), "reset");
        // Bob's view shows a real Expires time, so the 7d expiry survived the reset.
        run("cmd bob mail");
        link("bob", "Gift");
        assertHas(run("dialog bob"), "Expires: ");
        assertLacks(run("dialog bob"), "Expires: never");
        assertHas(run("cmd console mail admin attachment remove " + gift + " " + attachment), "Attachment " + attachment + " removed");
        assertHas(run("cmd console mail admin info " + gift), "Attachments (0)");

        // The sale id is the first id after the header of the cod-filtered list, which held only
        // Sale.
        final String sale = idAfter(cod, "total");
        // Cancelling with return sends alice a returned mail, and she is notified of it.
        assertHas(run("cmd console mail admin cod cancel " + sale + " return"), "(return = true)", "[alice] You have 1 new mail(s).");
        assertHas(run("cmd console mail admin send-as alice bob Hi there"), "sent from alice to bob.");
        // Three mails remain for bob: Gift, Sale and the send-as mail, because the returned mail
        // went to alice.
        assertHas(run("cmd console mail admin delete-all bob all"), "Deleted 3 mail(s) of bob, 0 skipped.");
    }
}
