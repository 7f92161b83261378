/*
 * Represents a player as a mail address, made of the player's UUID as id, a display name and a
 * Key. It can be built from a live OfflinePlayer, which is then kept, or from a stored id, name
 * and key, in which case the OfflinePlayer is fetched from Bukkit on the first player() call and
 * cached afterwards. Equality and the hash use the UUID only, so this object equals any MailUser
 * with the same id.
 */
package net.brataza.mailBox.mail;

import java.net.URI;
import java.util.Objects;
import java.util.UUID;

import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PlayerUser;
import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

/**
 * A player's mailbox. Its id is the player's UUID; equality compares ids only, like
 * {@link PluginMailUser}.
 */
public final class PlayerMailUser implements PlayerUser {

    /**
     * The player's address: the sanitized name in the default namespace, so a typed "steve" (read
     * as minecraft:steve) reaches the player.
     */
    public static Key keyOf(final OfflinePlayer player) {
        // The name passes through MailUser.sanitizeName before it becomes the key value, so the
        // key may differ from the raw player name.
        return Key.key(Key.MINECRAFT_NAMESPACE, MailUser.sanitizeName(nameOf(player)));
    }

    private static String nameOf(final OfflinePlayer player) {
        // A player the server has never seen has no name; the UUID stands in.
        return Objects.requireNonNullElse(player.getName(), player.getUniqueId().toString());
    }

    private final UUID uuid;
    private final String name;
    private final Key key;
    private @Nullable OfflinePlayer player;

    public PlayerMailUser(final OfflinePlayer player, final Key key) {
        // The delegated constructor takes the id and name from the player first; the player object
        // is then kept, so player() needs no lookup.
        this(Objects.requireNonNull(player, "player").getUniqueId(), nameOf(player), key);
        this.player = player;
    }

    /** The stored form; the player is looked up by id when first asked for. */
    public PlayerMailUser(final UUID uuid, final String name, final Key key) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public OfflinePlayer player() {
        // The lookup runs at most once per object on this path; later calls return the cached
        // player.
        if (this.player == null) {
            this.player = Bukkit.getOfflinePlayer(this.uuid);
        }
        return this.player;
    }

    @Override
    public UUID id() {
        return this.uuid;
    }

    @Override
    public String name() {
        return this.name;
    }

    @Override
    public Key key() {
        return this.key;
    }

    /** No skin URL is kept; a head built from the id and name gets the skin from the server. */
    @Override
    public @Nullable URI skinUrl() {
        return null;
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        // Any MailUser implementation with the same id counts as equal, not only another
        // PlayerMailUser.
        return obj instanceof final MailUser that && this.uuid.equals(that.id());
    }

    @Override
    public int hashCode() {
        return this.uuid.hashCode();
    }

    @Override
    public String toString() {
        // Only the id and the short form of the key are printed; the name is left out.
        return "PlayerMailUser{id=" + this.uuid + ", key=" + this.key.asMinimalString() + "}";
    }
}
