// Stand-in for Bukkit's org.bukkit.OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** Null for a player this server has never seen. */
    @Nullable String getName();

    boolean isOnline();
}
