// Stand-in for Bukkit's org.bukkit.Registry: keyed lookup of game objects; ITEM resolves item types by key.
package org.bukkit;

import org.bukkit.inventory.ItemType;
import org.jspecify.annotations.Nullable;

public interface Registry<T> {
    /** Every material that is an item, under minecraft:<lower-case material name>. */
    Registry<ItemType> ITEM = key -> {
        if (!NamespacedKey.MINECRAFT.equals(key.getNamespace())) return null;
        final Material material = Material.matchMaterial(key.getKey());
        return material != null ? material.asItemType() : null;
    };

    @Nullable T get(NamespacedKey key);
}
