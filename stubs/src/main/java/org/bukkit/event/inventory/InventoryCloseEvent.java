// Stand-in for Paper's org.bukkit.event.inventory.InventoryCloseEvent: a view is closed, with Paper's reason.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Reason reason;

    public InventoryCloseEvent(final InventoryView view, final Reason reason) {
        super(view);
        this.reason = reason;
    }

    public HumanEntity getPlayer() {
        return getView().getPlayer();
    }

    public Reason getReason() {
        return this.reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Paper's Reason also has UNKNOWN, TELEPORT, CANT_USE, UNLOADED and DEATH, which this stub
     * lacks.
     */
    public enum Reason {
        /** The player closed it. */
        PLAYER,
        /** A plug-in closed it. */
        PLUGIN,
        /** Another inventory was opened over it. */
        OPEN_NEW,
        /** The player left the server. */
        DISCONNECT
    }
}
