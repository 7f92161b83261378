/*
 * Starts and stops the whole plug-in. On enable it loads config.yml and messages.yml, opens the H2
 * database, and wires the services together, giving each the database, an executor on the Bukkit
 * async scheduler and suppliers that read settings through the static accessors. The wired
 * services are then published as a Bukkit service, the /mail command, an optional PlaceholderAPI
 * expansion and two repeating async tasks. All accessors read the one static instance, which is
 * set first on enable and cleared last on disable, so outside that window they throw or come back
 * empty.
 */
package net.brataza.mailBox;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.Optional;

import net.brataza.mailBox.commands.MailCommand;
import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.database.impl.H2;
import net.brataza.mailBox.hook.MailBoxPlaceholderExpansion;
import net.brataza.mailBox.notification.NotificationListener;
import net.brataza.mailBox.notification.NotificationService;
import net.brataza.mailBox.notification.PacketEventsToastNotifier;
import net.brataza.mailBox.notification.ToastNotifier;
import net.brataza.mailBox.service.AsyncExecutor;
import net.brataza.mailBox.service.MailBoxApiImpl;
import net.brataza.mailBox.service.MailServiceImpl;
import net.brataza.mailBox.service.PlayerMailStatsCache;
import net.brataza.mailBox.service.TemplateAutoSender;
import net.brataza.mailBox.service.TemplateServiceImpl;
import net.brataza.mailBox.service.UserServiceImpl;
import net.brataza.mailBox.ui.core.UiManager;
import net.brataza.mailBox.utils.EconomyUtils;
import net.brataza.mailbox.api.MailBoxAPI;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in. Its parts are reached through the static accessors below; each fails with
 * IllegalStateException while the plug-in is not running (or before that part is set up), except
 * the try* forms, which are empty then.
 */
@NullMarked
public final class MailBox extends JavaPlugin {

    /**
     * Volatile because the accessors run on async scheduler threads, and those threads must see
     * the instance written on the main thread at enable and the null written at disable.
     */
    private static volatile @Nullable MailBox instance;

    private @Nullable Config config;
    private @Nullable Messages messages;
    private @Nullable AsyncExecutor executor;
    private @Nullable Database database;
    private @Nullable MailBoxAPI api;
    /**
     * Computed once during enable, so an economy provider that registers later is not seen until
     * the plug-in is enabled again.
     */
    private boolean vaultEnabled;
    private @Nullable PlayerMailStatsCache statsCache;
    private @Nullable MailBoxPlaceholderExpansion expansion;

    /** The COD expiry sweep and the template auto-send: first run shortly after start, then each minute. */
    private static final long TASK_DELAY_TICKS = 20L * 5;
    /**
     * At 20 ticks per second the delay is 5 seconds and the period 60 seconds; both timers below
     * use this pair.
     */
    private static final long TASK_PERIOD_TICKS = 20L * 60;

    @Override
    public void onEnable() {
        instance = this;
        // H2.setup reads the data folder and the pool settings through the accessors, so the
        // instance and the config come first.
        this.config = Config.load(getDataFolder());
        this.messages = Messages.load(getDataFolder());
        final Database db = new H2();
        // The field is assigned only after setup returns, so a failing setup leaves database()
        // throwing and gives onDisable nothing to close.
        db.setup();
        this.database = db;
        // Every task given to the executor runs on a Bukkit async thread; tasks still pending are
        // dropped by the cancelTasks call in onDisable.
        final AsyncExecutor exec = new AsyncExecutor(task -> getServer().getScheduler().runTaskAsynchronously(this, task));
        this.executor = exec;
        this.vaultEnabled = economyRegistered();

        final PluginManager plugins = getServer().getPluginManager();
        // Receives MailBox::config as a supplier rather than the object, so each call reads the
        // running instance's settings, and the calls throw once the plug-in is disabled.
        final PlayerMailStatsCache stats = new PlayerMailStatsCache(db, exec, MailBox::config);
        this.statsCache = stats;
        // Chosen once: the packetevents notifier if that plug-in is enabled at this point,
        // otherwise the no-op one, and the supplier below always returns this same choice.
        final ToastNotifier toasts = plugins.isPluginEnabled("packetevents") ? new PacketEventsToastNotifier() : ToastNotifier.NO_OP;
        final NotificationService notifications = new NotificationService(this, MailBox::config, MailBox::messages, () -> toasts);
        final UserServiceImpl users = new UserServiceImpl(db, exec);
        final NotificationListener listener = new NotificationListener(db, exec, users, stats, notifications);
        // Every mailbox change goes through the listener, which refreshes the stats and sends the
        // new-mail notice.
        final MailServiceImpl mails = new MailServiceImpl(db, exec, MailBox::config, MailBox::isVaultEnabled, listener::onMailboxChanged);
        final TemplateServiceImpl templates = new TemplateServiceImpl(db, exec, mails);
        final UiManager ui = new UiManager(this, users, mails, templates);
        ui.register();
        final MailBoxAPI mailBoxApi = new MailBoxApiImpl(users, mails, templates, ui);
        this.api = mailBoxApi;
        // Other plug-ins fetch the API from the Bukkit services manager under MailBoxAPI.class;
        // Bukkit removes the registration when this plug-in is disabled.
        getServer().getServicesManager().register(MailBoxAPI.class, mailBoxApi, this, ServicePriority.Normal);

        if (plugins.isPluginEnabled("PlaceholderAPI")) {
            this.expansion = new MailBoxPlaceholderExpansion(String.join(", ", getPluginMeta().getAuthors()), getPluginMeta().getVersion(),
                    stats, MailBox::config, MailBox::messages);
            this.expansion.register();
        }
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS,
                event -> event.registrar().register(MailCommand.build(ui, mails)));
        plugins.registerEvents(listener, this);

        final BukkitScheduler scheduler = getServer().getScheduler();
        // The catch turns each RuntimeException into a warning that names the sweep, and the timer
        // keeps its one-minute period.
        scheduler.runTaskTimerAsynchronously(this, () -> {
            try {
                mails.processExpiredCodMails();
            } catch (final RuntimeException e) {
                logger().warn("The COD expiry sweep failed", e);
            }
        }, TASK_DELAY_TICKS, TASK_PERIOD_TICKS);
        // Receives the online-player list as a method reference, so each run sees the players who
        // are online at that moment.
        scheduler.runTaskTimerAsynchronously(this, new TemplateAutoSender(db, users, templates, getServer()::getOnlinePlayers),
                TASK_DELAY_TICKS, TASK_PERIOD_TICKS);
    }

    @Override
    public void onDisable() {
        // Done first, so no sweep or auto-send run can start after the database below is closed.
        getServer().getScheduler().cancelTasks(this);
        // The expansion holds this instance's stats cache, so it must not outlive a disable.
        if (this.expansion != null) {
            this.expansion.unregister();
        }
        if (this.statsCache != null) {
            this.statsCache.clear();
        }
        if (this.database != null) {
            this.database.close();
        }
        // The last step, so the accessors still work during the shutdown above and throw
        // IllegalStateException afterwards.
        instance = null;
    }

    /** Without the Vault plug-in its classes are missing too, which counts as no economy. */
    private static boolean economyRegistered() {
        try {
            EconomyUtils.getEconomy();
            return true;
        } catch (final IllegalStateException | NoClassDefFoundError e) {
            return false;
        }
    }

    /** Null while the plug-in is not running (e.g. in unit tests). */
    public static @Nullable MailBox getInstance() {
        return instance;
    }

    public static Optional<Config> tryConfig() {
        // Empty when no instance runs, and also while a running instance has not yet loaded its
        // config, since map turns the null field into an empty Optional.
        return Optional.ofNullable(instance).map(plugin -> plugin.config);
    }

    public static Config config() {
        return tryConfig().orElseThrow(() -> notRunning("config"));
    }

    public static Optional<Messages> tryMessages() {
        return Optional.ofNullable(instance).map(plugin -> plugin.messages);
    }

    public static Messages messages() {
        return tryMessages().orElseThrow(() -> notRunning("messages"));
    }

    public static AsyncExecutor executor() {
        return Optional.ofNullable(instance).map(plugin -> plugin.executor).orElseThrow(() -> notRunning("executor"));
    }

    public static Database database() {
        return Optional.ofNullable(instance).map(plugin -> plugin.database).orElseThrow(() -> notRunning("database"));
    }

    public static MailBoxAPI api() {
        return Optional.ofNullable(instance).map(plugin -> plugin.api).orElseThrow(() -> notRunning("api"));
    }

    public static boolean isVaultEnabled() {
        // Read once into a local, so the null check and the flag read use the same instance even
        // if onDisable clears the static field in between.
        final MailBox plugin = instance;
        return plugin != null && plugin.vaultEnabled;
    }

    /** The plug-in's logger, or a plain one while it is not running. */
    public static Logger logger() {
        final MailBox plugin = instance;
        return plugin != null ? plugin.getSLF4JLogger() : LoggerFactory.getLogger(MailBox.class);
    }

    private static IllegalStateException notRunning(final String part) {
        return new IllegalStateException("MailBox is not running (no " + part + ")");
    }
}
