/*
 * Builds a fresh set of services for each test and tears it down afterwards. Tests steer the
 * services by writing Config fields or adding event classes to vetoed between calls. The services
 * see these changes at once because they hold the same objects. Every future is driven to
 * completion by await, which ticks the server. The helpers below turn failed futures into messages
 * and turn inventories into item counts.
 */
package net.brataza.mailBox.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.database.ItemCodec;
import net.brataza.mailBox.database.impl.H2;
import net.brataza.mailBox.mail.PlayerMailUser;
import net.brataza.mailBox.mail.attachments.ItemAttachment;
import net.brataza.mailbox.api.event.AttachmentClaimEvent;
import net.brataza.mailbox.api.event.MailDeleteEvent;
import net.brataza.mailbox.api.event.MailSendEvent;
import net.brataza.mailbox.api.model.Mail;
import net.brataza.mailbox.api.model.MailDraft;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.query.MailQuery;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInEconomy;
import standin.StandInPlayer;
import standin.StandInServer;

/**
 * The services wired as the start wires them, on a real H2 database and the stand-in server with
 * a Vault economy and two online players. MailBox itself is not running.
 */
public abstract class ServiceFixture {
    @TempDir
    protected Path dir;
    /**
     * The line consumer given to the server discards every line.
     */
    protected final StandInServer server = new StandInServer(line -> { });
    protected final StandInEconomy economy = new StandInEconomy();
    /**
     * One Config per test, handed to the services through suppliers that always return this same
     * object, so a test changes a setting just by writing its field.
     */
    protected final Config config = new Config();
    /** Event classes the test listener cancels. */
    protected final Set<Class<?>> vetoed = ConcurrentHashMap.newKeySet();
    /**
     * Supplies the name TestPlugin, which becomes the testplugin namespace in keys, and a data
     * folder inside the temporary directory.
     */
    protected final Plugin plugin = new Plugin() {
        public String getName() { return "TestPlugin"; }
        public Server getServer() { return server; }
        public File getDataFolder() { return dir.toFile(); }
        public boolean isEnabled() { return true; }
    };
    protected H2 database;
    protected PlayerMailStatsCache stats;
    protected MailServiceImpl mails;
    protected TemplateServiceImpl templates;
    protected UserServiceImpl users;
    protected StandInPlayer alice;
    protected StandInPlayer bob;
    protected PlayerMailUser aliceUser;
    protected PlayerMailUser bobUser;

    @BeforeEach
    void startServices() {
        Bukkit.setServer(this.server);
        this.server.getServicesManager().register(Economy.class, this.economy, this.plugin, ServicePriority.Normal);
        this.server.getPluginManager().registerEvents(new Veto(), this.plugin);
        // A file database under the temporary folder in MySQL compatibility mode, with items
        // stored through the Bukkit codec; setup runs before any service touches it.
        this.database = new H2("jdbc:h2:" + this.dir.resolve("data").toAbsolutePath() + ";mode=MySQL", ItemCodec.BUKKIT);
        this.database.setup();
        // The host's async pool, as the start uses, so server.waitIdle() also waits for the services.
        final AsyncExecutor executor = new AsyncExecutor(task -> this.server.getScheduler().runTaskAsynchronously(this.plugin, task));
        this.stats = new PlayerMailStatsCache(this.database, executor, () -> this.config);
        // The supplier always returns the same Config object, and stats::invalidateAndRefresh is
        // handed to the mail service as a callback.
        this.mails = new MailServiceImpl(this.database, executor, () -> this.config, () -> true, this.stats::invalidateAndRefresh);
        // The template service is built over the mail service, so it has to be created after it.
        this.templates = new TemplateServiceImpl(this.database, executor, this.mails);
        this.users = new UserServiceImpl(this.database, executor);
        // The players join only after the services exist, and their mail users are derived from
        // the joined players.
        this.alice = this.server.join("Alice");
        this.bob = this.server.join("Bob");
        this.aliceUser = new PlayerMailUser(this.alice, PlayerMailUser.keyOf(this.alice));
        this.bobUser = new PlayerMailUser(this.bob, PlayerMailUser.keyOf(this.bob));
    }

    @AfterEach
    void stopServices() {
        // Removes the Veto listener along with anything else registered for the plug-in.
        HandlerList.unregisterAll(this.plugin);
        this.server.shutdown();
        this.database.close();
        // Clears the static server so the next test can set its own.
        Bukkit.setServer(null);
    }

    /** Ticks the server (running the player-thread steps) until the future is done. */
    protected <T> T await(final CompletableFuture<T> future) {
        // A ten-second limit, so a future that never completes fails the test instead of hanging
        // it.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!future.isDone()) {
            if (System.nanoTime() > deadline) fail("Timed out");
            // Each tick runs the steps the services hand to the server, so without it any future
            // waiting on those steps would never finish.
            this.server.tick();
            Thread.onSpinWait();
        }
        // join rethrows a failure wrapped in a CompletionException, which error then unwraps.
        return future.join();
    }

    protected Throwable error(final CompletableFuture<?> future) {
        // Asserts that the future fails and returns the underlying cause.
        return assertThrows(CompletionException.class, () -> await(future)).getCause();
    }

    protected String failure(final CompletableFuture<?> future) {
        return error(future).getMessage();
    }

    protected MailDraft.Builder draft(final MailUser from, final MailUser to, final String subject) {
        // Every draft gets the content "About " plus its subject, so tests that search content set
        // their own.
        return MailDraft.builder().sender(from).receiver(to).subject(subject).content("About " + subject);
    }

    protected Mail send(final MailDraft.Builder draft) {
        return await(this.mails.send(draft.build()));
    }

    protected Mail stored(final UUID id) {
        // orElseThrow fails with NoSuchElementException if the id is not stored.
        return await(this.mails.findById(id)).orElseThrow();
    }

    /** Newest first. */
    protected List<Mail> inbox(final MailUser owner) {
        // One page of 50 in the query's default order, enough for any inbox these tests build.
        return await(this.mails.queryInbox(owner, MailQuery.builder().pageSize(50).build())).items();
    }

    protected static ItemAttachment item(final Material type, final int amount) {
        return ItemAttachment.Builder.of(ItemStack.of(type, amount)).build();
    }

    protected static int held(final Player player, final Material type) {
        // Adds up the amounts of every stack of the type across all slots and skips empty ones, so
        // a split stack counts in full.
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack != null && stack.getType() == type) total += stack.getAmount();
        }
        return total;
    }

    /**
     * Cancels any of the three mail events whose class a test has put in vetoed; being an inner
     * class, it reads the current fixture's set.
     */
    public final class Veto implements Listener {
        @EventHandler
        public void send(final MailSendEvent event) {
            veto(event);
        }

        @EventHandler
        public void claim(final AttachmentClaimEvent event) {
            veto(event);
        }

        @EventHandler
        public void delete(final MailDeleteEvent event) {
            veto(event);
        }

        private void veto(final Cancellable event) {
            // Compares the exact runtime class, so a subclass of a listed event is not cancelled.
            if (ServiceFixture.this.vetoed.contains(event.getClass())) event.setCancelled(true);
        }
    }
}
