// Stand-in for Paper's org.bukkit.inventory.meta.SkullMeta: the meta of a player head, which carries a profile.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.jspecify.annotations.Nullable;

public interface SkullMeta extends ItemMeta {
    void setPlayerProfile(@Nullable PlayerProfile profile);
}
