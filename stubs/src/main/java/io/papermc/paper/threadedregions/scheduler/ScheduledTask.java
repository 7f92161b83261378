// Stand-in for Folia/Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask: a task handed to its own body.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
