// Stand-in for Paper's org.bukkit.entity.HumanEntity: an entity with an own inventory and an open inventory view.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

public interface HumanEntity extends Entity, InventoryHolder {
    PlayerInventory getInventory();

    /** The own crafting view when no other inventory is open, never null. */
    InventoryView getOpenInventory();

    /** Closes an open view first (reason OPEN_NEW); null when the entity is no longer online. */
    @Nullable InventoryView openInventory(Inventory inventory);

    /** Closed by a plug-in: reason PLUGIN. */
    void closeInventory();
}
