// Stand-in for Bukkit's org.bukkit.inventory.Inventory: numbered slots of item stacks; empty slots read as null.
package org.bukkit.inventory;

import java.util.HashMap;

import org.jspecify.annotations.Nullable;

public interface Inventory {
    /** The holder given at creation, the same object (the plug-in compares holders by identity). */
    @Nullable InventoryHolder getHolder();

    int getSize();

    /** The stack in the slot itself, so changing it changes the slot. */
    @Nullable ItemStack getItem(int index);

    /** Stores a copy; null or air empties the slot. */
    void setItem(int index, @Nullable ItemStack item);

    void clear();

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Takes similar items from the slots; returns what could not be taken, by argument index. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** True when the similar stacks hold at least that many items together. */
    boolean containsAtLeast(@Nullable ItemStack item, int amount);
}
