package net.brataza.mailBox.mail;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.KeyPattern;
import net.brataza.mailbox.api.model.MailUser;
import net.brataza.mailbox.api.model.PluginUser;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.ApiStatus;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * {@link MailUser} implementation backed by a Bukkit {@link Plugin}.
 *
 * <p>The key is built from the namespace and the sanitized name; equality is
 * based on the user id.</p>
 */
@NullMarked
public final class PluginMailUser implements PluginUser {

    /**
     * Creates a plugin-backed mail user from raw components.
     *
     * @param uuid identifier assigned to the user
     * @param name human-readable name
     * @param namespace key namespace owning the identifier
     * @param plugin optional owning plugin
     * @param skinId optional skin texture identifier
     * @return created plugin user
     */
    @ApiStatus.Internal
    public static PluginMailUser createPlugin(final UUID uuid, final String name, @KeyPattern.Namespace final String namespace, final @Nullable Plugin plugin, final @Nullable String skinId) {
        // The namespace is lowercased with Locale.ROOT so the result does not depend on the
        // default locale. The key value comes from the sanitized name rather than the raw name, so
        // names that are not valid key values can still produce a key.
        return new PluginMailUser(uuid, name, namespace.toLowerCase(Locale.ROOT), plugin, MailUser.sanitizeName(name), skinId);
    }

    /**
     * Creates a plugin-backed mail user from the plugin namespace.
     *
     * @param name human-readable plugin user name
     * @param plugin owning plugin
     * @param skinId optional skin texture identifier
     * @return created plugin user
     */
    public static PluginMailUser createPlugin(final String name, final Plugin plugin, final @Nullable String skinId) {
        // A fresh random UUID is minted on every call. Two users created with the same name and
        // plugin share a key but are never equal.
        return createPlugin(UUID.randomUUID(), name, plugin.namespace(), plugin, skinId);
    }

    private final UUID uuid;
    private final String name;
    @KeyPattern.Namespace
    private final String namespace;
    private final @Nullable Plugin plugin;
    private final Key key;
    private final @Nullable String skinId;

    private PluginMailUser(final UUID uuid, final String name, @KeyPattern.Namespace final String namespace, final @Nullable Plugin plugin, @KeyPattern.Value final String keyValue, final @Nullable String skinId) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
        this.name = Objects.requireNonNull(name, "name");
        this.namespace = Objects.requireNonNull(namespace, "namespace");
        this.plugin = plugin;
        this.key = Key.key(namespace, keyValue);
        this.skinId = skinId;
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

    @Override
    public @Nullable Plugin plugin() {
        return this.plugin;
    }

    /**
     * Returns the namespace used to mint the user key.
     *
     * @return namespace component of the user key
     */
    @KeyPattern.Namespace
    public String namespace() {
        return this.namespace;
    }

    /**
     * Returns the raw skin id when present.
     *
     * @return texture hash or identifier, or {@code null}
     */
    public @Nullable String skinId() {
        return this.skinId;
    }

    @Override
    public @Nullable URI skinUrl() {
        // A missing or blank skin id yields null rather than a URL that ends at the bare texture
        // path.
        if (this.skinId == null || this.skinId.isBlank()) {
            return null;
        }

        try {
            return URI.create("https://textures.minecraft.net/texture/" + this.skinId);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    @Override
    public boolean equals(final @Nullable Object obj) {
        if (this == obj) return true;
        // Equality accepts any MailUser and compares only ids. Key, name and skin are ignored.
        if (obj instanceof final MailUser that) return this.uuid.equals(that.id());
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the uuid so that it stays consistent with equals.
        return this.uuid.hashCode();
    }

    @Override
    public String toString() {
        return "PluginMailUser{id=" + this.uuid + ", key=" + this.key.asMinimalString() + "}";
    }
}
