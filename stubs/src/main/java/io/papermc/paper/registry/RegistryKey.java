// Stand-in for Paper's RegistryKey: names a registry; ITEM is the item types.
package io.papermc.paper.registry;

import org.bukkit.Registry;
import org.bukkit.inventory.ItemType;

public record RegistryKey<T>(Registry<T> registry) {
    public static final RegistryKey<ItemType> ITEM = new RegistryKey<>(Registry.ITEM);
}
