// Stand-in for Bukkit's org.bukkit.inventory.InventoryHolder: the owner an inventory was created for.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
