// Stand-in for Bukkit's org.bukkit.scheduler.BukkitScheduler: asynchronous tasks on a thread pool, timers counted
// in server ticks (at least one).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * The plug-in parameters accept null in this stub; Bukkit's scheduler rejects a null plug-in with
 * IllegalArgumentException.
 */
public interface BukkitScheduler {
    /** Starts at once on a pool thread. */
    BukkitTask runTaskAsynchronously(@Nullable Plugin plugin, Runnable task);

    /** Each run, when due on a tick, starts on a pool thread. */
    BukkitTask runTaskTimerAsynchronously(@Nullable Plugin plugin, Runnable task, long delay, long period);

    void cancelTasks(Plugin plugin);
}
