// Stand-in for Bukkit's org.bukkit.inventory.PlayerInventory: a player's own 36 slots (no armour or off hand).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
