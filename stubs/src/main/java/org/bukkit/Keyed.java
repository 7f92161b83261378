// Stand-in for Bukkit's org.bukkit.Keyed: something with a namespaced key (materials, item types, registry entries).
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
