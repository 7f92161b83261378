// Stand-in for Paper's org.bukkit.entity.Player: an online player (output comes through Adventure's Audience).
package org.bukkit.entity;

import io.papermc.paper.entity.PlayerGiveResult;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public interface Player extends HumanEntity, OfflinePlayer {
    /** Adds the items to the inventory; what does not fit is dropped. */
    PlayerGiveResult give(ItemStack... items);

    /** Resends the inventory to the client. */
    void updateInventory();
}
