// Stand-in for Bukkit's org.bukkit.event.inventory.InventoryDragEvent: the cursor stack spread over raw slots.
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<Integer> rawSlots;
    private boolean cancelled;

    /**
     * Takes only the raw slots, unlike Bukkit's event, which is built from the new and old cursor,
     * the drag type and a map of new items by raw slot.
     */
    public InventoryDragEvent(final InventoryView view, final Set<Integer> rawSlots) {
        super(view);
        this.rawSlots = Set.copyOf(rawSlots);
    }

    public Set<Integer> getRawSlots() {
        return this.rawSlots;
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
