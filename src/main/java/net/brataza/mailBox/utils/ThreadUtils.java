/*
 * Schedules tasks on a player's own entity scheduler, registered under the MailBox plug-in
 * instance.
 */
package net.brataza.mailBox.utils;

import net.brataza.mailBox.MailBox;
import org.bukkit.entity.Player;

/** Hands work back to the thread that owns a player. */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Always deferred to the player's scheduler, even when called on that thread, so callers may
     * rely on the task running after the current event handler returns. A player removed before
     * the task runs drops it.
     */
    public static void runSync(final Player player, final Runnable task) {
        // The null is the retired callback, so nothing runs in place of a task that is dropped.
        player.getScheduler().run(MailBox.getInstance(), t -> task.run(), null);
    }
}
