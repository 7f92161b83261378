// Stand-in for Bukkit's org.bukkit.profile.PlayerTextures: the skin of a profile.
package org.bukkit.profile;

import java.net.URL;

import org.jspecify.annotations.Nullable;

public interface PlayerTextures {
    @Nullable URL getSkin();

    /** Only Minecraft's texture server may hold skins; any other URL is an IllegalArgumentException. */
    void setSkin(@Nullable URL skinUrl);
}
