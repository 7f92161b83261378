// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: main-thread tasks run by server ticks (delays and
// periods in ticks, at least one), asynchronous tasks on a thread pool.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public interface BukkitScheduler {
    BukkitTask runTask(@Nullable Plugin plugin, Runnable task);

    BukkitTask runTaskLater(@Nullable Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimer(@Nullable Plugin plugin, Runnable task, long delay, long period);

    /** Starts at once on a pool thread. */
    BukkitTask runTaskAsynchronously(@Nullable Plugin plugin, Runnable task);

    /** Each run, when due on a tick, starts on a pool thread. */
    BukkitTask runTaskTimerAsynchronously(@Nullable Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
