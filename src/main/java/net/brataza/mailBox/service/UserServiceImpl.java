/*
 * Gives access to mail users stored in the database: lookup by id or address, get-or-create for
 * players, registration and lookup of plugin users, and listing, each run through the async
 * executor. The system user is a shared constant returned without any database access. Plugin
 * users are looked up by a key made from the plugin's namespace and the sanitized name.
 */
package net.brataza.mailBox.service;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.brataza.mailBox.database.Database;
import net.brataza.mailBox.mail.PlayerMailUser;
import net.brataza.mailBox.mail.PluginMailUser;
import net.brataza.mailBox.mail.SystemMailUser;
import net.brataza.mailbox.api.exception.MailException;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PlayerUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.brataza.mailbox.api.model.SystemUser;
import net.brataza.mailbox.api.service.UserService;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * {@link UserService} の実装。データベースラッパーを経由してユーザーCRUDを提供する。
 * データベースアクセスを伴うメソッドは {@link AsyncExecutor} 経由で非同期に実行される。
 */
@NullMarked
public class UserServiceImpl implements UserService {

    private final Database database;
    private final AsyncExecutor executor;

    /**
     * サービスを生成する。
     *
     * @param database メールデータベース
     * @param executor 重い処理を非同期実行する {@link AsyncExecutor}
     */
    public UserServiceImpl(final Database database, final AsyncExecutor executor) {
        this.database = Objects.requireNonNull(database, "database");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    @Override
    public SystemUser systemUser() {
        // Returned directly on the calling thread; no future and no database call.
        return SystemMailUser.SYSTEM_USER;
    }

    @Override
    public CompletableFuture<Optional<MailUser>> findById(final UUID id) {
        Objects.requireNonNull(id, "id");
        // A null from the database becomes an empty Optional instead of a null value.
        return executor.supplyAsync(() -> Optional.ofNullable(database.getUser(id)));
    }

    @Override
    public CompletableFuture<Optional<MailUser>> findByAddress(final Key address) {
        Objects.requireNonNull(address, "address");
        return executor.supplyAsync(() -> Optional.ofNullable(database.getUserByAddress(address)));
    }

    @Override
    public CompletableFuture<PlayerUser> getOrCreatePlayer(final OfflinePlayer player) {
        Objects.requireNonNull(player, "player");
        return executor.supplyAsync(() -> {
            // A fresh PlayerMailUser keyed by keyOf(player) is built on each call and handed to
            // getOrCreateUser, whose result is returned.
            final PlayerMailUser mailUser = new PlayerMailUser(player, PlayerMailUser.keyOf(player));
            return database.getOrCreateUser(mailUser);
        });
    }

    @Override
    public CompletableFuture<PluginUser> registerPluginUser(
            final Plugin plugin,
            final String name,
            final @Nullable String skinId
    ) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(name, "name");
        return executor.supplyAsync(() -> {
            final PluginMailUser pluginUser = PluginMailUser.createPlugin(name, plugin, skinId);
            // createUser reporting false turns into userAlreadyExists with the key's minimal
            // string form; on true the user built here is returned.
            if (database.createUser(pluginUser)) {
                return pluginUser;
            }
            throw MailException.userAlreadyExists(pluginUser.key().asMinimalString());
        });
    }

    @Override
    public CompletableFuture<Optional<PluginUser>> findPluginUser(final Plugin plugin, final String name) {
        Objects.requireNonNull(plugin, "plugin");
        Objects.requireNonNull(name, "name");
        // The key is built on the calling thread, before the async lookup, from the plugin
        // namespace and the sanitized name.
        final Key key = Key.key(plugin.namespace(), MailUser.sanitizeName(name));
        return executor.supplyAsync(() -> {
            final MailUser found = database.getUserByAddress(key);
            // Both a missing user (null) and a user at that address that is not a PluginUser give
            // an empty Optional.
            if (found instanceof PluginUser pu) {
                return Optional.of(pu);
            }
            return Optional.<PluginUser>empty();
        });
    }

    @Override
    public CompletableFuture<List<MailUser>> listAll() {
        // Unlike TemplateServiceImpl.listAll, the database's list is returned without a copy.
        return executor.supplyAsync(database::getAllUsers);
    }
}
