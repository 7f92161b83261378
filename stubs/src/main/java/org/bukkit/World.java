// Stand-in for Bukkit's org.bukkit.World: the stand-in server has one world, known by its name.
package org.bukkit;

public interface World {
    String getName();
}
