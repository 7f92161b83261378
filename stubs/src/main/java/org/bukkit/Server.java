// Stand-in for Bukkit's org.bukkit.Server: the members the plug-in reaches through Bukkit or Plugin.getServer().
package org.bukkit;

import java.util.Collection;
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
import org.bukkit.scheduler.BukkitScheduler;
import org.jspecify.annotations.Nullable;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    @Nullable Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    ConsoleCommandSender getConsoleSender();

    /** False when no command of that name exists. */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    PlayerProfile createProfile(@Nullable UUID id, @Nullable String name);

    Inventory createInventory(@Nullable InventoryHolder owner, int size, Component title);

    Inventory createInventory(@Nullable InventoryHolder owner, InventoryType type, Component title);
}
