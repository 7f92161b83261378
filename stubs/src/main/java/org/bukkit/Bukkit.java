// Stand-in for Bukkit's org.bukkit.Bukkit: static access to the one server; getServer() is null until setServer.
package org.bukkit;

import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.jspecify.annotations.Nullable;

public final class Bukkit {
    private static volatile @Nullable Server server;

    private Bukkit() {
    }

    public static @Nullable Server getServer() {
        return server;
    }

    /** Unlike Bukkit, a server may be replaced (or cleared with null) so tests can start fresh ones. */
    public static void setServer(final @Nullable Server newServer) {
        server = newServer;
    }

    /**
     * With no server set, every static method here throws IllegalStateException, whereas Bukkit
     * reads its null field directly and fails with a NullPointerException.
     */
    private static Server server() {
        final Server current = server;
        if (current == null) throw new IllegalStateException("No server is set");
        return current;
    }

    public static boolean isPrimaryThread() {
        return server().isPrimaryThread();
    }

    public static PluginManager getPluginManager() {
        return server().getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server().getServicesManager();
    }

    public static @Nullable Player getPlayer(final UUID id) {
        return server().getPlayer(id);
    }

    public static OfflinePlayer getOfflinePlayer(final UUID id) {
        return server().getOfflinePlayer(id);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return server().getConsoleSender();
    }

    public static boolean dispatchCommand(final CommandSender sender, final String commandLine) {
        return server().dispatchCommand(sender, commandLine);
    }

    public static PlayerProfile createProfile(final @Nullable UUID id, final @Nullable String name) {
        return server().createProfile(id, name);
    }

    public static Inventory createInventory(final @Nullable InventoryHolder owner, final int size, final Component title) {
        return server().createInventory(owner, size, title);
    }

    public static Inventory createInventory(final @Nullable InventoryHolder owner, final InventoryType type, final Component title) {
        return server().createInventory(owner, type, title);
    }
}
