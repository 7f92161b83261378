// Stand-in for Bukkit's org.bukkit.NamespacedKey: a "namespace:key" pair that is also an Adventure Key.
package org.bukkit;

import net.kyori.adventure.key.Key;
import org.jspecify.annotations.Nullable;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        if (!Key.parseableNamespace(namespace) || namespace.isEmpty()) throw new IllegalArgumentException("Invalid namespace: " + namespace);
        if (!Key.parseableValue(key) || key.isEmpty()) throw new IllegalArgumentException("Invalid key: " + key);
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(final String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or a bare "key" (minecraft namespace); null when either part has characters a key may not hold. */
    public static @Nullable NamespacedKey fromString(final String string) {
        // An empty string gives null here, where Bukkit's fromString throws
        // IllegalArgumentException for empty input.
        final int colon = string.indexOf(':');
        final String namespace = colon <= 0 ? MINECRAFT : string.substring(0, colon);
        final String value = colon < 0 ? string : string.substring(colon + 1);
        try {
            return new NamespacedKey(namespace, value);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getKey() {
        return this.key;
    }

    @Override
    public String namespace() {
        return this.namespace;
    }

    @Override
    public String value() {
        return this.key;
    }

    @Override
    public String asString() {
        return this.namespace + ':' + this.key;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Key k && this.namespace.equals(k.namespace()) && this.key.equals(k.value());
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.key.hashCode();
    }

    @Override
    public String toString() {
        return asString();
    }
}
