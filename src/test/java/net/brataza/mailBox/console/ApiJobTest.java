/*
 * Checks that another plug-in can use the mailbox through the MailBoxAPI service. The test
 * registers a plug-in sender, builds a draft with an item attachment, sends it and listens for the
 * send and claim events. Each event is recorded as a string in a list shared with the test thread.
 * Bob then claims the item through his dialog, and the test compares the recorded events and their
 * order.
 */
package net.brataza.mailBox.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.brataza.mailbox.api.MailBoxAPI;
import net.brataza.mailbox.api.event.AttachmentClaimEvent;
import net.brataza.mailbox.api.event.MailSendEvent;
import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.kyori.adventure.key.Key;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

/** Job 11: another plug-in sends a mail through the MailBoxAPI service and hears its events. */
class ApiJobTest extends ConsoleFixture {
    /**
     * A copy-on-write list, so events added from any thread are seen by the final assertion.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * An inner class, so its handlers write into the enclosing test's list; it is registered under
     * the MailBox plug-in itself.
     */
    public final class Events implements Listener {
        @EventHandler
        public void sent(final MailSendEvent event) {
            ApiJobTest.this.events.add("sent " + event.draft().subject());
        }

        @EventHandler
        public void claimed(final AttachmentClaimEvent event) {
            ApiJobTest.this.events.add("claimed");
        }
    }

    @Test
    void aPluginSendsAMailWithAnItemAndHearsTheEvents() {
        run("join bob");
        final Plugin plugin = server().getPluginManager().getPlugin("MailBox");
        server().getPluginManager().registerEvents(new Events(), plugin);
        final MailBoxAPI api = server().getServicesManager().load(MailBoxAPI.class);
        // registerPluginUser returns a future, and join waits until the user exists so the draft
        // can name it as sender.
        final PluginUser shop = api.users().registerPluginUser(plugin, "Shop", null).join();
        // Bob's mailbox is found by the key of his name, and orElseThrow fails the test if there
        // is none.
        final MailUser bob = api.users().findByAddress(Key.key("bob")).join().orElseThrow();
        final MailDraft draft = MailDraft.builder().sender(shop).receiver(bob).subject("Order").content("Thanks")
                .addAttachment(api.attachments().item(ItemStack.of(Material.DIAMOND, 2)).build()).build();
        // The send and its notice run on the host's async pool, which "wait" waits for.
        final CompletableFuture<?> sent = api.mails().send(draft);
        assertHas(run("wait"), "[bob] You have 1 new mail(s).");
        // Joining after wait brings out any exception the send finished with.
        sent.join();

        run("cmd bob mail");
        assertHas(run("dialog bob"), "Order [1] - Shop");
        link("bob", "[Claim]");
        assertHas(run("inv bob"), "0: diamond (diamond x2)");
        // The exact list shows one send event and then one claim, so neither fired twice.
        assertEquals(List.of("sent Order", "claimed"), this.events);
    }
}
