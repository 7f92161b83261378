// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a player's id, name and textures.
package com.destroystokyo.paper.profile;

import java.util.UUID;

import org.bukkit.profile.PlayerTextures;
import org.jspecify.annotations.Nullable;

public interface PlayerProfile {
    @Nullable UUID getId();

    @Nullable String getName();

    /** A copy: changes take effect through setTextures. */
    PlayerTextures getTextures();

    void setTextures(@Nullable PlayerTextures textures);
}
