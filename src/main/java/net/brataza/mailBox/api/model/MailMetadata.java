/*
 * Immutable map from namespaced keys to string values attached to a mail, with typed readers that
 * parse the stored text on demand. All writes go through the nested Builder, which normalizes each
 * key, checks its length and turns typed values into strings. Reads normalize the lookup key the
 * same way, so the caller's key and the stored key compare equal. LinkedHashMap keeps entries in
 * insertion order through building and toBuilder. With no entries, build returns the shared EMPTY
 * instance.
 */
package net.brataza.mailbox.api.model;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;

public final class MailMetadata {
    /**
     * Applies to the full namespace:value text, so "minecraft:a" has length 11.
     */
    public static final int MAX_KEY_LENGTH = 255;
    /**
     * Shared empty instance returned by empty, by of for an empty map and by build when nothing
     * was added.
     */
    private static final MailMetadata EMPTY = new MailMetadata(Map.of());
    private final Map<Key, String> entries;

    private MailMetadata(final Map<Key, String> entries) {
        if (entries.isEmpty()) {
            this.entries = Collections.emptyMap();
        } else {
            // The fresh LinkedHashMap copy keeps this instance from seeing later builder changes,
            // and the unmodifiable wrapper keeps asMap read-only.
            this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
        }
    }

    public static MailMetadata empty() {
        return EMPTY;
    }

    public static MailMetadata of(final Key key, final String value) {
        return builder().put(key, value).build();
    }

    public static MailMetadata of(final Map<Key, String> entries) {
        Objects.requireNonNull(entries, "entries");
        if (entries.isEmpty()) {
            return EMPTY;
        }
        // Every entry passes through Builder.put, so a null value or an over-long key throws.
        return builder().putAll(entries).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Key normalizeKey(final Key key) {
        Objects.requireNonNull(key, "key");
        // Rebuilt from namespace and value so that keys from any Key implementation are stored and
        // looked up in the same form.
        final Key normalized = Key.key(key.namespace(), key.value());
        final String formatted = normalized.asString();
        // Over-long keys throw IllegalArgumentException on reads as well as writes, including
        // containsKey and getString.
        Preconditions.checkArgument(formatted.length() <= MAX_KEY_LENGTH,
                "Metadata key length must be <= %s characters: %s", MAX_KEY_LENGTH, formatted);
        return normalized;
    }

    public Map<Key, String> asMap() {
        return this.entries;
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public int size() {
        return this.entries.size();
    }

    /**
     * A view of the unmodifiable map, so it cannot be changed through the set.
     */
    public Set<Key> keys() {
        return this.entries.keySet();
    }

    public boolean containsKey(final Key key) {
        return this.entries.containsKey(normalizeKey(key));
    }

    public Optional<String> getString(final Key key) {
        return Optional.ofNullable(this.entries.get(normalizeKey(key)));
    }

    public OptionalInt getInt(final Key key) {
        final Optional<String> raw = this.getString(key);
        if (raw.isEmpty()) {
            return OptionalInt.empty();
        }
        try {
            // Missing entries and text that Integer.parseInt rejects both give empty, so "12"
            // yields 12 while "12.0" or "abc" yield empty.
            return OptionalInt.of(Integer.parseInt(raw.get()));
        } catch (final NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    public OptionalLong getLong(final Key key) {
        final Optional<String> raw = this.getString(key);
        if (raw.isEmpty()) {
            return OptionalLong.empty();
        }
        try {
            // Long text that does not parse, or is out of range, gives empty and does not throw.
            return OptionalLong.of(Long.parseLong(raw.get()));
        } catch (final NumberFormatException ignored) {
            return OptionalLong.empty();
        }
    }

    public OptionalDouble getDouble(final Key key) {
        final Optional<String> raw = this.getString(key);
        if (raw.isEmpty()) {
            return OptionalDouble.empty();
        }
        try {
            final double parsed = Double.parseDouble(raw.get());
            // Text such as "NaN" or "Infinity" parses but is treated as absent, which matches the
            // Builder storing only finite doubles.
            return Double.isFinite(parsed) ? OptionalDouble.of(parsed) : OptionalDouble.empty();
        } catch (final NumberFormatException ignored) {
            return OptionalDouble.empty();
        }
    }

    public Optional<Boolean> getBoolean(final Key key) {
        final Optional<String> raw = this.getString(key);
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        final String value = raw.get();
        // Only "true" and "false" count, in any case; "yes" or "1" give empty.
        if ("true".equalsIgnoreCase(value)) {
            return Optional.of(Boolean.TRUE);
        }
        if ("false".equalsIgnoreCase(value)) {
            return Optional.of(Boolean.FALSE);
        }
        return Optional.empty();
    }

    public Optional<UUID> getUuid(final Key key) {
        final Optional<String> raw = this.getString(key);
        if (raw.isEmpty()) {
            return Optional.empty();
        }
        try {
            // Text that UUID.fromString rejects gives empty and does not throw.
            return Optional.of(UUID.fromString(raw.get()));
        } catch (final IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public boolean matches(final Key key, final String expectedValue) {
        Objects.requireNonNull(expectedValue, "expectedValue");
        // Compares the exact stored text, so a long 5 stored as "5" does not match "5.0". A
        // missing key never matches, because expectedValue is non-null.
        return Objects.equals(this.entries.get(normalizeKey(key)), expectedValue);
    }

    /**
     * Namespace matching is exact and case-sensitive. For keys a:x, b:y and a:z, namespace "a"
     * gives a:x then a:z in an unmodifiable snapshot.
     */
    public Map<Key, String> byNamespace(final String namespace) {
        Objects.requireNonNull(namespace, "namespace");
        final Map<Key, String> filtered = new LinkedHashMap<>();
        for (final Map.Entry<Key, String> entry : this.entries.entrySet()) {
            if (namespace.equals(entry.getKey().namespace())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(filtered);
    }

    /**
     * A new builder that starts with this instance's entries; changing it leaves this instance as
     * it is.
     */
    public Builder toBuilder() {
        return new Builder().putAll(this);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MailMetadata that)) {
            return false;
        }
        // Map equality ignores order, so the same entries added in a different order are equal.
        return this.entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return this.entries.hashCode();
    }

    @Override
    public String toString() {
        return "MailMetadata" + this.entries;
    }

    public static final class Builder {
        private final Map<Key, String> entries = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder put(final Key key, final String value) {
            final Key normalized = MailMetadata.normalizeKey(key);
            Objects.requireNonNull(value, "value");
            // A repeated key replaces the value but keeps its first position in the order.
            this.entries.put(normalized, value);
            return this;
        }

        public Builder put(final Key key, final int value) {
            return this.put(key, String.valueOf(value));
        }

        public Builder put(final Key key, final long value) {
            return this.put(key, String.valueOf(value));
        }

        public Builder put(final Key key, final double value) {
            // Non-finite values are rejected so getDouble can read back every stored double.
            Preconditions.checkArgument(Double.isFinite(value), "Metadata double value must be finite: " + value);
            // String.valueOf turns 1.0 into "1.0", so getInt on that key gives empty and getDouble
            // gives 1.0.
            return this.put(key, String.valueOf(value));
        }

        public Builder put(final Key key, final boolean value) {
            return this.put(key, String.valueOf(value));
        }

        public Builder put(final Key key, final UUID value) {
            Objects.requireNonNull(value, "value");
            return this.put(key, value.toString());
        }

        public Builder putAll(final Map<Key, String> entries) {
            Objects.requireNonNull(entries, "entries");
            for (final Map.Entry<Key, String> entry : entries.entrySet()) {
                this.put(entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Builder putAll(final MailMetadata metadata) {
            Objects.requireNonNull(metadata, "metadata");
            // Copied without normalizing again, since these keys were normalized when first added.
            this.entries.putAll(metadata.asMap());
            return this;
        }

        public Builder remove(final Key key) {
            this.entries.remove(MailMetadata.normalizeKey(key));
            return this;
        }

        public Builder removeNamespace(final String namespace) {
            Objects.requireNonNull(namespace, "namespace");
            // Removing through the key-set view changes the map itself; no key normalization is
            // done.
            this.entries.keySet().removeIf(k -> namespace.equals(k.namespace()));
            return this;
        }

        public Builder clear() {
            this.entries.clear();
            return this;
        }

        public MailMetadata build() {
            // The built instance copies the entries, so the builder can keep being used after
            // build without changing earlier results.
            return this.entries.isEmpty() ? EMPTY : new MailMetadata(this.entries);
        }
    }
}
