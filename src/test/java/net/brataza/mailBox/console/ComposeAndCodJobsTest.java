/*
 * Checks composing and cash on delivery as a player clicks through them: building a mail with
 * items, coins, a message and a command, and charging the fees. It also covers paying a COD mail,
 * which moves the money to the sender, and rejecting one, which returns the items. An unpaid COD
 * mail goes back when its expiry passes on the server timer. Balances and inventories are checked
 * after every claim.
 */
package net.brataza.mailBox.console;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** Jobs 3 (compose and send), 4 (pay or reject a COD mail) and 10 (COD expiry). */
class ComposeAndCodJobsTest extends ConsoleFixture {

    @Test
    void composeSendsItemsCoinsAndACommandAndChargesTheFees() throws IOException {
        // A fee of 5 per mail and 1 per attachment is configured so the final balance can be
        // checked exactly.
        start("mail:\n  mailPrice: 5\n  attachmentPrice: 1\n");
        run("join alice", "join bob", "money alice 100", "give alice diamond 3", "cmd alice mail compose bob");
        press("alice", "Attachments", "subject=Gift", "content=Hi");
        // Only holders of the node may attach a console command.
        assertLacks(run("dialog alice"), "Add command");
        press("alice", "Add item");
        // Moves the diamonds into the attachment in the same way sendItems does.
        run("bslot alice 0", "slot alice 4", "closeinv alice");
        press("alice", "Add coins");
        press("alice", "Submit", "text=10");
        press("alice", "Add message");
        press("alice", "Add", "name=Note", "message=Thanks");
        // The node is granted after the check, so Add command shows up once the attachments screen
        // is reopened.
        run("perm alice mailbox.attachment.command");
        press("alice", "Back");
        press("alice", "Attachments");
        press("alice", "Add command");
        // The attached command is an admin send to bob, which the console runs when the mail is
        // claimed.
        press("alice", "Add", "name=Bonus", "command=\"mail admin send bob Bonus b\"");
        press("alice", "Back");
        assertHas(press("alice", "Send"), "[alice] Mail sent.", "[bob] You have 1 new mail(s).");
        // 5 per mail, 1 per attachment (four), 10 coins attached; the diamonds are taken.
        assertHas(run("money alice"), "balance of alice: 81.00");
        assertLacks(run("inv alice"), "diamond");

        // Bob's balance is set to zero first, so the 10 claimed coins make up his whole balance.
        run("money bob 0", "cmd bob mail");
        // One claim delivers all four attachments: the note, the command run by the console, the
        // coins and the diamonds.
        assertHas(link("bob", "[Claim]"), "[bob] Thanks", "[console] [MailBox] Mail", "sent from mailbox:system to bob.");
        assertHas(run("money bob", "inv bob"), "balance of bob: 10.00", "0: diamond (diamond x3)");
    }

    /**
     * Bob pays 30 of his 50, which unlocks the diamonds and sends alice a payment mail holding the
     * money.
     */
    @Test
    void payingACodMailMovesTheMoneyAndUnlocksTheItems() {
        run("join alice", "join bob", "money bob 50");
        sendItems("alice", "bob", "Sale", "30", "diamond");
        run("cmd bob mail");
        link("bob", "Sale");
        assertHas(run("dialog bob"), "Locked until paid");
        assertLacks(run("dialog bob"), "[Claim]");
        link("bob", "[Pay 30.00]");
        // Submit confirms the payment, and alice is told of the payment mail right away.
        assertHas(press("bob", "Submit"), "[alice] You have 1 new mail(s).");
        link("bob", "[Claim]");
        assertHas(run("money bob", "inv bob"), "balance of bob: 20.00", "0: diamond (diamond x3)");

        run("cmd alice mail");
        assertHas(run("dialog alice"), "Payment received: Sale");
        link("alice", "[Claim]");
        // Claiming the payment mail brings alice to 30.00.
        assertHas(run("money alice"), "balance of alice: 30.00");
    }

    /**
     * Rejecting sends the stones back to alice as a returned mail and leaves bob's money
     * untouched.
     */
    @Test
    void rejectingACodMailReturnsTheItems() {
        run("join alice", "join bob", "money bob 50");
        sendItems("alice", "bob", "Sale", "30", "stone");
        run("cmd bob mail");
        link("bob", "Sale");
        link("bob", "[Reject]");
        assertHas(press("bob", "Submit") + run("dialog bob"), "Returned to sender", "[alice] You have 1 new mail(s).");
        assertHas(run("money bob"), "balance of bob: 50.00");

        run("cmd alice mail");
        assertHas(run("dialog alice"), "Returned (rejected): Sale");
        link("alice", "[Claim]");
        assertHas(run("inv alice"), "0: stone (stone x3)");
    }

    @Test
    void anUnpaidCodMailExpiresAndGoesBack() throws IOException, InterruptedException {
        // COD mails expire after one second, and the sleep below waits past that before the timer
        // is advanced.
        start("cod:\n  expiration: 1s\n");
        run("join alice", "join bob");
        sendItems("alice", "bob", "Sale", "30", "stone");
        Thread.sleep(1100);
        // The sweep runs on the server's timer.
        assertHas(run("ticks 1300", "wait"), "[alice] You have 1 new mail(s).");
        run("cmd alice mail");
        assertHas(run("dialog alice"), "Returned (expired): Sale");
        run("cmd bob mail");
        link("bob", "Sale");
        // Bob's copy stays in his inbox with the expired status and no pay link.
        assertHas(run("dialog bob"), "Cash on delivery: 30.00 - Expired");
        assertLacks(run("dialog bob"), "[Pay");
    }
}
