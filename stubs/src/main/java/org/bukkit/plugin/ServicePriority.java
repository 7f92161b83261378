// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: the priority a service provider is registered at; every
// caller uses Normal.
package org.bukkit.plugin;

public enum ServicePriority {
    /**
     * Bukkit also has Lowest, Low, High and Highest.
     */
    Normal
}
