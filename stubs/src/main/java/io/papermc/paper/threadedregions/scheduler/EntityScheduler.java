// Stand-in for Folia/Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler: tasks that follow one
// entity and run on the thread that owns it; once the entity is removed, "retired" runs instead of the task.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

public interface EntityScheduler {
    /** Runs on the next tick; null when the entity is already removed. */
    @Nullable ScheduledTask run(@Nullable Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);

    @Nullable ScheduledTask runDelayed(@Nullable Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired, long delayTicks);
}
