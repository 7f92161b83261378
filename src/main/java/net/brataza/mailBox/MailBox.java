package net.brataza.mailBox;

import java.util.Optional;

import net.brataza.mailBox.configuration.Config;
import net.brataza.mailBox.configuration.Messages;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.service.AsyncExecutor;
import net.brataza.mailbox.api.MailBoxAPI;
import org.bukkit.plugin.java.JavaPlugin;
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

    private static volatile @Nullable MailBox instance;

    private @Nullable Config config;
    private @Nullable Messages messages;
    private @Nullable AsyncExecutor executor;
    private @Nullable Database database;
    private @Nullable MailBoxAPI api;
    private boolean vaultEnabled;

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
    }

    /** Null while the plug-in is not running (e.g. in unit tests). */
    public static @Nullable MailBox getInstance() {
        return instance;
    }

    public static Optional<Config> tryConfig() {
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
