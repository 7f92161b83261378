// Stand-in for Paper's org.bukkit.plugin.Plugin: a plug-in as other code sees it; namespace() is its name in
// lower case, as Paper's plug-ins give it for keys.
package org.bukkit.plugin;

import java.io.File;
import java.util.Locale;

import net.kyori.adventure.key.Namespaced;
import org.bukkit.Server;

public interface Plugin extends Namespaced {
    String getName();

    Server getServer();

    File getDataFolder();

    boolean isEnabled();

    @Override
    default String namespace() {
        return getName().toLowerCase(Locale.ROOT);
    }
}
