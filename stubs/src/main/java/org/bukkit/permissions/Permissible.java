// Stand-in for Bukkit's org.bukkit.permissions.Permissible: something that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    /** Explicit settings win; otherwise the plug-ins' declared defaults; an undeclared node needs op. */
    boolean hasPermission(String name);
}
