// Stand-in for Paper's org.bukkit.command.CommandSender: a named, permission-holding Adventure audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permissible;

public interface CommandSender extends Permissible, Audience {
    String getName();
}
