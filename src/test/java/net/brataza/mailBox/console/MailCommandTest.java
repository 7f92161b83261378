/*
 * Checks the /mail command tree: players only, each subcommand's permission and how required and
 * optional arguments are handled.
 */
package net.brataza.mailBox.console;

import org.junit.jupiter.api.Test;

/** The /mail command tree: who may run what, and its arguments. */
class MailCommandTest extends ConsoleFixture {
    /**
     * Printed both for a subcommand the sender may not use and for a missing required argument.
     */
    private static final String REFUSED = "Unknown or incomplete command";

    @Test
    void mailOpensTheOwnInboxForPlayersOnly() {
        assertHas(run("cmd console mail"), "[console] Only a player can use this command.");
    }

    @Test
    void subcommandsNeedTheirPermission() {
        // Bob's send node is revoked to show that each subcommand checks its own permission.
        run("join alice", "join bob", "perm bob mailbox.send false");
        assertHas(run("cmd bob mail compose alice"), REFUSED);
        assertHas(run("cmd bob mail templates"), REFUSED);
        assertHas(run("cmd bob mail inbox alice"), REFUSED);
        assertHas(run("cmd bob mail admin list alice"), REFUSED);
        // The admin node alone opens the templates even though send stays revoked.
        run("perm bob mailbox.admin", "cmd bob mail templates");
        assertHas(run("inv bob"), "[bob inventory] Mail templates");
    }

    @Test
    void composeTakesAnOptionalKnownRecipientAndInboxARequiredOne() {
        // Without an argument the compose dialog opens with an empty recipient.
        run("join alice", "cmd alice mail compose");
        assertHas(run("dialog alice"), "input recipient [Recipient] (text) = \"\"");
        assertHas(run("cmd alice mail compose nobody"), "[alice] No mailbox with that address.");
        run("op alice");
        // Even for an op, inbox without an address is refused.
        assertHas(run("cmd alice mail inbox"), REFUSED);
    }
}
