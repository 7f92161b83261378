/*
 * A sealed user type with three permitted kinds. Equality goes by id and addressing goes by key,
 * and the static helper turns any name into text usable as a key value.
 */
package net.brataza.mailbox.api.model;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.key.Key;

import org.jspecify.annotations.Nullable;

/**
 * A sender or receiver of mail. The key is its mail address; the id is what equality compares.
 */
public sealed interface MailUser permits PlayerUser, PluginUser, SystemUser {
    UUID id();

    String name();

    Key key();

    /** Skin texture for the user's head icon, or null to show a default head. */
    @Nullable URI skinUrl();

    /**
     * Turns any name into a valid key value, so a user whose name is not a key value can still
     * have an address: lower-cased, every character outside [a-z0-9._-/] replaced by '_'.
     */
    static String sanitizeName(final String name) {
        Objects.requireNonNull(name, "name");
        final String lower = name.toLowerCase(Locale.ROOT);
        final StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            final char c = lower.charAt(i);
            // Only ASCII letters and digits count, so a lower-cased accented letter falls outside
            // a-z and becomes '_'.
            final boolean allowed = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-' || c == '/';
            // One output char per input char, so a surrogate pair such as an emoji gives two
            // underscores. Example: "My Bot!" becomes "my_bot_".
            out.append(allowed ? c : '_');
        }
        // Key.key refuses an empty value.
        return out.isEmpty() ? "_" : out.toString();
    }
}
