// Stand-in for Paper's org.bukkit.inventory.ItemType: the item form of a Material, identical per material.
package org.bukkit.inventory;

import org.bukkit.Material;

// No default methods here: see the note in Material's constructor.
public interface ItemType {
    ItemType AIR = Material.AIR.asItemType();
    ItemType BOOK = Material.BOOK.asItemType();
    ItemType WRITABLE_BOOK = Material.WRITABLE_BOOK.asItemType();
    ItemType PLAYER_HEAD = Material.PLAYER_HEAD.asItemType();
    ItemType COMMAND_BLOCK = Material.COMMAND_BLOCK.asItemType();

    ItemStack createItemStack();
}
