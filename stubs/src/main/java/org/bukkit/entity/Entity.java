// Stand-in for Paper's org.bukkit.entity.Entity: a command sender in a world, with its own (Folia) scheduler.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.jspecify.annotations.Nullable;

public interface Entity extends CommandSender {
    @Nullable World getWorld();

    EntityScheduler getScheduler();
}
