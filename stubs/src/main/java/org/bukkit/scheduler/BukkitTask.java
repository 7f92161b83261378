// Stand-in for Bukkit's org.bukkit.scheduler.BukkitTask: a scheduled task (the plug-in cancels its tasks by plug-in).
package org.bukkit.scheduler;

/**
 * Empty in this stub; Bukkit's task also offers getTaskId, getOwner, isSync, isCancelled and
 * cancel.
 */
public interface BukkitTask {
}
