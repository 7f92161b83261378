// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of a view.
// Raw slots count the top inventory first, then the bottom one; a negative raw slot is a click outside.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.jspecify.annotations.Nullable;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClickType click;
    private final @Nullable Inventory clickedInventory;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(final InventoryView view, final int rawSlot, final ClickType click) {
        super(view);
        final int topSize = view.getTopInventory().getSize();
        // Bukkit's constructor has no such check; this stub throws for a raw slot past the end of
        // both inventories.
        if (rawSlot >= topSize + view.getBottomInventory().getSize()) throw new IllegalArgumentException("No raw slot " + rawSlot);
        this.click = click;
        this.clickedInventory = rawSlot < 0 ? null : rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
        // This stub only subtracts the top size, so raw slot topSize + 27 gives slot 27, where
        // Bukkit's view maps the player inventory's hotbar to slots 0 to 8.
        this.slot = rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public HumanEntity getWhoClicked() {
        return getView().getPlayer();
    }

    public @Nullable Inventory getClickedInventory() {
        return this.clickedInventory;
    }

    /** The slot within the clicked inventory. */
    public int getSlot() {
        return this.slot;
    }

    public ClickType getClick() {
        return this.click;
    }

    public @Nullable ItemStack getCurrentItem() {
        return this.clickedInventory != null ? this.clickedInventory.getItem(this.slot) : null;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
