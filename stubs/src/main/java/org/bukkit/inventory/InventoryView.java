// Stand-in for Paper's org.bukkit.inventory.InventoryView: what a player has open, a top over its own inventory.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    Component title();
}
