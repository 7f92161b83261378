/*
 * Checks the notices a player gets: the summary at login for mails that came while offline, the
 * new-mail notice, which fires only when the count rises, and the placeholders, which follow the
 * mailbox as it changes. Notices go to chat at once, and toasts follow on the server's ticks,
 * which the tests advance.
 */
package net.brataza.mailBox.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Jobs 5 (notifications) and 6 (placeholders), and the join/quit/new-mail listener behind them. */
class NotificationJobsTest extends ConsoleFixture {

    @Test
    void loginSummaryCountsWhatCameWhileOffline() {
        // Bob quits, so both mails arrive while he is offline.
        run("join bob", "quit bob", "join alice", "money bob 50");
        sendItems("alice", "bob", "Gift", "", "diamond");
        sendItems("alice", "bob", "Sale", "5", "stone");
        final String login = run("join bob");
        // Two unread mails, Gift with items to claim and Sale awaiting payment; the new-mail line
        // counts both.
        assertHas(login, "[bob] You have 2 unread mail(s).", "[bob] 1 mail(s) have attachments to claim.",
                "[bob] 1 cash-on-delivery mail(s) await payment.", "[bob] You have 2 new mail(s).");
        assertLacks(login, "toast");
        // Toasts wait for the configured login delay.
        assertHas(run("ticks 40", "wait"), "[bob toast] 2 unread mail(s)", "[bob toast] 2 new mail(s)");
    }

    @Test
    void newMailNoticesCountOnlyRises() {
        run("join bob");
        // Under the default config a new mail gives both a toast and a chat line.
        assertHas(run("cmd console mail admin send bob One x"), "[bob toast] 1 new mail(s)", "[bob] You have 1 new mail(s).");
        final String id = idAfter(run("cmd console mail admin send bob Two x"), "Mail");
        // A change that brings no new mail announces nothing.
        assertLacks(run("cmd console mail admin read " + id + " true"), "[bob");
        // Opening the inbox clears the count, so the next mail is the first new one again.
        run("cmd bob mail");
        assertHas(run("cmd console mail admin send bob Three x"), "[bob] You have 1 new mail(s).");
        run("quit bob");
        // An offline player gets no notice.
        assertLacks(run("cmd console mail admin send bob Four x"), "[bob");
        assertEquals("0", run("papi bob %mailbox_unread%"), "the stats of a player who left are dropped");
        // Three came after the inbox was opened and Four while bob was offline, so the rejoin
        // announces 2.
        assertHas(run("join bob"), "[bob] You have 2 new mail(s).");
    }

    @Test
    void placeholdersFollowTheMailbox() {
        run("join bob", "cmd console mail admin send bob One x", "cmd console mail admin send bob \"<red>Two\" y");
        // The <red> tag is dropped from the latest subject, and mails from admin send show System
        // as sender.
        assertEquals("2 2 0 System Two", run("papi bob %mailbox_unread% %mailbox_total% %mailbox_read% %mailbox_latest_sender% %mailbox_latest_subject%"));
        run("cmd bob mail");
        link("bob", "Two");
        // Reading Two leaves one unread, and the default mail limit prints as ∞.
        assertEquals("1 true ∞", run("papi bob %mailbox_unread% %mailbox_has_unread% %mailbox_max%"));
    }
}
