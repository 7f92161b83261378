/*
 * Declares lookup and registration of mail participants: a system user, lookups by id or address,
 * and get-or-create for players. Plugin inboxes are registered and found by plugin plus inbox key,
 * with an optional display name.
 */
package net.brataza.mailbox.api.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.key.Key;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PlayerUser;
import net.brataza.mailbox.api.model.PluginUser;
import net.brataza.mailbox.api.model.SystemUser;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * Lookup and registration of mailbox participants.
 */
public interface UserService {

    /**
     * This is the only member that returns its value directly instead of through a future.
     */
    SystemUser systemUser();

    CompletableFuture<Optional<MailUser>> findById(UUID id);

    CompletableFuture<Optional<MailUser>> findByAddress(Key address);

    CompletableFuture<PlayerUser> getOrCreatePlayer(OfflinePlayer player);

    CompletableFuture<PluginUser> registerPluginUser(Plugin plugin, String inboxKey, @Nullable String displayName);

    CompletableFuture<Optional<PluginUser>> findPluginUser(Plugin plugin, String inboxKey);

    CompletableFuture<List<MailUser>> listAll();
}
