// Stand-in for Paper's CommandSourceStack: who runs a Brigadier command.
package io.papermc.paper.command.brigadier;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.jspecify.annotations.Nullable;

public interface CommandSourceStack {
    CommandSender getSender();

    /** The entity the command runs as; null for the console. */
    @Nullable Entity getExecutor();
}
