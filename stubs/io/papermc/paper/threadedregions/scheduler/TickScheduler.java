/*
 * Stand-in for the host server's API (not served by any registry): only what CrossClaim calls.
 * One tick-driven queue stands in for Paper's async, global-region, region and entity schedulers;
 * wall-clock delays are turned into ticks of 50 ms, and everything runs when the host calls tick().
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class TickScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements ScheduledTask, BukkitTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.due = currentTick + Math.max(1L, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    private synchronized ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
        Task task = new Task(plugin, body, delay, period);
        tasks.add(task);
        return task;
    }

    private static long ticks(long amount, TimeUnit unit) {
        return Math.max(1L, unit.toMillis(amount) / 50L);
    }

    /** Runs every task that is due, then advances the clock by one tick. */
    public void tick() {
        List<Task> due;
        synchronized (this) {
            currentTick++;
            due = tasks.stream().filter(t -> t.due <= currentTick).toList();
        }
        for (Task task : due) {
            try {
                if (!task.cancelled) task.body.accept(task);
            } catch (RuntimeException ex) {
                // As on a server, a failing task is logged and the others still run.
                task.plugin.getLogger().log(java.util.logging.Level.WARNING, "Task threw an exception", ex);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) task.due = currentTick + task.period;
                else tasks.remove(task);
            }
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    // async scheduler
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        return schedule(plugin, body, 1, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> body, long delay, TimeUnit unit) {
        return schedule(plugin, body, ticks(delay, unit), 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, TimeUnit unit) {
        return schedule(plugin, body, ticks(delay, unit), ticks(period, unit));
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return (Task) schedule(plugin, t -> task.run(), 1, 0);
    }

    // global-region scheduler
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> body) {
        return schedule(plugin, body, 1, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, long delayTicks, long periodTicks) {
        return schedule(plugin, body, delayTicks, Math.max(1L, periodTicks));
    }

    // region scheduler
    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> body) {
        return schedule(plugin, body, 1, 0);
    }

    // entity scheduler (the retired callback is not used: the plug-in checks isOnline itself)
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired) {
        return schedule(plugin, body, 1, 0);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, long delayTicks) {
        return schedule(plugin, body, delayTicks, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, long delayTicks, long periodTicks) {
        return schedule(plugin, body, delayTicks, Math.max(1L, periodTicks));
    }
}
