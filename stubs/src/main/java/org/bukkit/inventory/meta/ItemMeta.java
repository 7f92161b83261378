// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: an item's custom name, item name, lore and tooltip flag.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.jspecify.annotations.Nullable;

public interface ItemMeta {
    void customName(@Nullable Component name);

    void itemName(@Nullable Component name);

    /** Null when the item has no lore. */
    @Nullable List<Component> lore();

    void lore(@Nullable List<? extends Component> lore);

    void setHideTooltip(boolean hide);
}
