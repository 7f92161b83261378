// Stand-in for PacketEvents' PacketEventsAPI: the installed API; usable after init().
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

public class PacketEventsAPI<T> {
    private final PlayerManager playerManager = new PlayerManager();
    private volatile boolean initialized;

    /**
     * Here init only sets the flag, unlike PacketEvents, whose init starts the API.
     */
    public void init() {
        this.initialized = true;
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public PlayerManager getPlayerManager() {
        return this.playerManager;
    }
}
