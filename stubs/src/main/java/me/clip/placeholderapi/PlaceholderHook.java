// Stand-in for PlaceholderAPI's PlaceholderHook: answers the params of one placeholder identifier.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.jspecify.annotations.Nullable;

public abstract class PlaceholderHook {
    /** The value for "%identifier_params%"; null leaves the placeholder as written. */
    public @Nullable String onRequest(final @Nullable OfflinePlayer player, final String params) {
        // Always null here; PlaceholderAPI's hook forwards to onPlaceholderRequest, which this
        // stub lacks.
        return null;
    }
}
