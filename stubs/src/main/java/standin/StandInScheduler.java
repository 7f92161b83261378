// Stand-in for Bukkit's scheduler and the tick loop behind Folia's entity schedulers: main-thread tasks wait in a
// queue ordered by due tick and run when the server ticks; asynchronous work runs on a cached pool whose tasks in
// flight are counted, so the server can tell when it is idle.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.jspecify.annotations.Nullable;

public final class StandInScheduler implements BukkitScheduler {
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.due).thenComparingInt(t -> t.id));
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger inFlight = new AtomicInteger();
    private final Object asyncDone = new Object();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "standin-async-" + this.ids.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public final class Task implements BukkitTask, ScheduledTask {
        private final int id = StandInScheduler.this.ids.incrementAndGet();
        private final @Nullable Plugin plugin;
        private final Consumer<ScheduledTask> body;
        private final long period;
        private final boolean async;
        private final @Nullable StandInPlayer owner;
        private final @Nullable Runnable retired;
        private long due;
        private volatile boolean cancelled;

        private Task(final @Nullable Plugin plugin, final Consumer<ScheduledTask> body, final long due, final long period,
                     final boolean async, final @Nullable StandInPlayer owner, final @Nullable Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.async = async;
            this.owner = owner;
            this.retired = retired;
        }
    }

    /**
     * Queues a task to run on the tick "delay" (at least 1) ticks from now, then every "period" ticks when that is
     * positive. A task for a player who has left is not queued (null).
     */
    synchronized @Nullable Task schedule(final @Nullable Plugin plugin, final Consumer<ScheduledTask> body, final long delay,
                                         final long period, final boolean async, final @Nullable StandInPlayer owner,
                                         final @Nullable Runnable retired) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule tasks");
        if (owner != null && owner.removed) return null;
        final Task task = new Task(plugin, body, this.currentTick + Math.max(1, delay), period, async, owner, retired);
        this.queue.add(task);
        return task;
    }

    /** Runs (on the calling main thread) or starts (async) every task due by that tick, in due order. */
    void tick(final long tick) {
        final List<Task> due = new ArrayList<>();
        synchronized (this) {
            this.currentTick = tick;
            while (!this.queue.isEmpty() && this.queue.peek().due <= tick) due.add(this.queue.poll());
        }
        for (final Task task : due) {
            if (task.cancelled) continue;
            if (task.owner != null && task.owner.removed) {
                // The player left earlier in this tick, after the task was taken from the queue.
                if (task.retired != null) run(task.plugin, task.retired);
                continue;
            }
            if (task.async) start(task); else run(task);
            synchronized (this) {
                if (task.period > 0 && !task.cancelled && (task.owner == null || !task.owner.removed)) {
                    task.due = tick + task.period;
                    this.queue.add(task);
                }
            }
        }
    }

    synchronized boolean hasDue(final long tick) {
        return !this.queue.isEmpty() && this.queue.peek().due <= tick;
    }

    int inFlight() {
        return this.inFlight.get();
    }

    /** Waits until an async task ends or the time is up. */
    void awaitAsync(final long millis) throws InterruptedException {
        synchronized (this.asyncDone) {
            if (this.inFlight.get() > 0) this.asyncDone.wait(millis);
        }
    }

    /** The player has left: its queued tasks are dropped and their "retired" callbacks run instead. */
    void retire(final StandInPlayer owner) {
        final List<Task> dropped = new ArrayList<>();
        synchronized (this) {
            owner.removed = true;
            this.queue.removeIf(task -> task.owner == owner && dropped.add(task));
        }
        for (final Task task : dropped) {
            if (task.retired != null) run(task.plugin, task.retired);
        }
    }

    private void run(final Task task) {
        run(task.plugin, () -> task.body.accept(task));
    }

    private static void run(final @Nullable Plugin plugin, final Runnable body) {
        try {
            body.run();
        } catch (final Throwable t) {
            StandInServer.error("A task of " + (plugin != null ? plugin.getName() : "no plug-in") + " failed", t);
        }
    }

    private void start(final Task task) {
        this.inFlight.incrementAndGet();
        try {
            this.pool.execute(() -> {
                try {
                    if (!task.cancelled) run(task);
                } finally {
                    this.inFlight.decrementAndGet();
                    synchronized (this.asyncDone) {
                        this.asyncDone.notifyAll();
                    }
                }
            });
        } catch (final RejectedExecutionException e) {
            this.inFlight.decrementAndGet();
            throw e;
        }
    }

    void shutdown() throws InterruptedException {
        this.pool.shutdown();
        this.pool.awaitTermination(10, TimeUnit.SECONDS);
    }

    @Override
    public BukkitTask runTaskAsynchronously(final @Nullable Plugin plugin, final Runnable task) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and cannot schedule tasks");
        final Task started = new Task(plugin, t -> task.run(), 0, 0, true, null, null);
        start(started);
        return started;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(final @Nullable Plugin plugin, final Runnable task, final long delay, final long period) {
        // Only a player's task is ever refused (null).
        return Objects.requireNonNull(schedule(plugin, t -> task.run(), delay, Math.max(1, period), true, null, null));
    }

    @Override
    public synchronized void cancelTasks(final Plugin plugin) {
        this.queue.removeIf(task -> {
            if (task.plugin != plugin) return false;
            task.cancelled = true;
            return true;
        });
    }
}
