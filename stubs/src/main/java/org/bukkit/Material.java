// Stand-in for Bukkit's org.bukkit.Material: the item and block kinds the plug-in and the console use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.Nullable;

/**
 * Holds only a few constants, so matchMaterial gives null for most item names that Bukkit would
 * find.
 */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, APPLE, BREAD,
    PAPER, BOOK, WRITABLE_BOOK(1), CHEST, BARRIER, SPYGLASS(1), NAME_TAG, LIME_DYE, GRAY_DYE,
    BLACK_STAINED_GLASS_PANE, PLAYER_HEAD, COMMAND_BLOCK,
    // Blocks with no item form.
    WATER(0), LAVA(0);

    private final int maxStackSize;
    private final @Nullable ItemType itemType;

    Material() {
        this(64);
    }

    Material(final int maxStackSize) {
        this.maxStackSize = maxStackSize;
        // ItemType declares no default methods, so creating this record does not initialise
        // ItemType (whose constants read these fields) while Material is still initialising.
        this.itemType = maxStackSize > 0 ? new Item(this) : null;
    }

    /** Accepts "DIAMOND", "diamond", "minecraft:diamond" or "writable book"; null for unknown names. */
    public static @Nullable Material matchMaterial(final String name) {
        String filtered = name.trim();
        if (filtered.startsWith(NamespacedKey.MINECRAFT + ":")) filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        for (final Material material : values()) {
            if (material.name().equals(filtered)) return material;
        }
        return null;
    }

    public boolean isItem() {
        return this.itemType != null;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public int getMaxStackSize() {
        return this.maxStackSize;
    }

    public @Nullable ItemType asItemType() {
        return this.itemType;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    private record Item(Material material) implements ItemType {
        @Override
        public ItemStack createItemStack() {
            return new ItemStack(this.material);
        }
    }
}
