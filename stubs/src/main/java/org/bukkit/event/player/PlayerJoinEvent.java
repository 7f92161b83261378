// Stand-in for Bukkit's org.bukkit.event.player.PlayerJoinEvent: fired once the player is online.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PlayerJoinEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;

    /**
     * This stub takes no join message, unlike Paper's constructor.
     */
    public PlayerJoinEvent(final Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
