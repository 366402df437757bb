/*
 * Wraps the Paper/Folia async, entity, region and global schedulers behind one object bound to a
 * plugin. It records delayed and repeating tasks in a concurrent set so cancelAll can stop them at
 * shutdown; a delayed task leaves the set once it has run. The immediate-run methods run the task
 * on the calling thread when there is no plugin or server, while the delayed and repeating
 * variants call the schedulers directly. Player-bound tasks skip their body once the player is
 * offline, and the repeating one also cancels and untracks itself then. Delays and periods below 1
 * are raised to 1 before scheduling.
 */
package vn.ixsalin.crossclaim.util;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Thin wrapper over the Paper / Folia scheduler family, with async,
 * player, region and global variants.
 *
 * <p>The immediate-run methods run the task inline when the plugin or
 * server is absent.
 */
public final class FoliaScheduler {

    private final Plugin plugin;
    /**
     * A concurrent key set, because tasks are added from whichever thread schedules them and
     * removed from the threads that run them; immediate one-shot tasks are never added.
     */
    private final Set<ScheduledTask> trackedTasks = ConcurrentHashMap.newKeySet();

    public FoliaScheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs the task on Folia's shared async scheduler. Without a plugin
     * or server it just runs inline on the calling thread.
     */
    public void runAsync(Runnable task) {
        if (plugin == null || Bukkit.getServer() == null) {
            task.run();
            return;
        }
        // runNow starts the task at once, so its handle is neither returned nor tracked.
        Bukkit.getAsyncScheduler().runNow(plugin, st -> task.run());
    }

    /** Runs a delayed async task (in seconds). */
    public ScheduledTask runAsyncDelayed(Runnable task, long delaySeconds) {
        // The async scheduler works in wall-clock units, so the delay is in seconds; a delay of 0
        // is raised to one second. The finished task is untracked.
        ScheduledTask st = Bukkit.getAsyncScheduler()
                .runDelayed(plugin, t -> {
                    try {
                        task.run();
                    } finally {
                        trackedTasks.remove(t);
                    }
                }, Math.max(1L, delaySeconds), TimeUnit.SECONDS);
        trackedTasks.add(st);
        return st;
    }

    /** Runs a recurring async task. */
    public ScheduledTask runAsyncAtFixedRate(Runnable task, long initialDelayMs, long periodMs) {
        // Initial delay and period are in milliseconds and at least 1 ms each; for example (0,
        // 500) first runs after 1 ms, then every 500 ms.
        ScheduledTask st = Bukkit.getAsyncScheduler()
                .runAtFixedRate(plugin, t -> task.run(),
                        Math.max(1L, initialDelayMs), Math.max(1L, periodMs), TimeUnit.MILLISECONDS);
        trackedTasks.add(st);
        return st;
    }

    /** Runs a synchronous task on the player's own region thread (Folia) or inline. */
    public void runPlayer(@Nullable Player player, Runnable task) {
        if (player == null) return;
        if (plugin == null || Bukkit.getServer() == null) {
            task.run();
            return;
        }
        // The entity scheduler runs the task on the thread owning the player's region. The online
        // check covers a player who leaves between scheduling and execution. The null retired
        // callback means nothing extra runs if the player is removed first.
        player.getScheduler().run(plugin, t -> {
            if (player.isOnline()) task.run();
        }, null);
    }

    /** Runs a synchronous task on a player's scheduler after a tick delay. */
    public ScheduledTask runPlayerDelayed(@Nullable Player player, long delayTicks, Runnable task) {
        if (player == null) return null;
        // Delay is in ticks; a null result from the entity scheduler is not tracked and is handed
        // back to the caller as is. The finished task is untracked.
        ScheduledTask st = player.getScheduler().runDelayed(plugin, t -> {
            try {
                if (player.isOnline()) task.run();
            } finally {
                trackedTasks.remove(t);
            }
        }, null, Math.max(1L, delayTicks));
        if (st != null) trackedTasks.add(st);
        return st;
    }

    /** Runs a synchronous repeating task on a player's scheduler. */
    public ScheduledTask runPlayerAtFixedRate(@Nullable Player player, long initialDelayTicks, long periodTicks, Runnable task) {
        if (player == null) return null;
        ScheduledTask st = player.getScheduler().runAtFixedRate(plugin, t -> {
            if (player.isOnline()) {
                task.run();
            } else {
                // Cancelling from inside the task and removing it from trackedTasks keeps the set
                // from holding tasks for departed players.
                t.cancel();
                trackedTasks.remove(t);
            }
        }, null, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        if (st != null) trackedTasks.add(st);
        return st;
    }

    /** Runs a sync task on the region scheduler at the given location. */
    public void runRegion(Location loc, Runnable task) {
        // A location without a world cannot be mapped to a region, so the task is dropped without
        // running, even in the inline fallback.
        if (loc == null || loc.getWorld() == null) return;
        if (plugin == null || Bukkit.getServer() == null) {
            task.run();
            return;
        }
        Bukkit.getRegionScheduler().run(plugin, loc, t -> task.run());
    }

    /** Runs a synchronous task on the GLOBAL region scheduler (Folia). */
    public void runGlobal(Runnable task) {
        if (plugin == null || Bukkit.getServer() == null) {
            task.run();
            return;
        }
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    /**
     * Registers a repeating global task (server tick boundary).
     * Tracked so shutdown cancels it.
     */
    public ScheduledTask runGlobalAtFixedRate(Runnable task, long initialDelayTicks, long periodTicks) {
        // Initial delay and period are in server ticks; for example a period of 20 runs once per
        // second at the normal rate of 20 ticks per second.
        ScheduledTask st = Bukkit.getGlobalRegionScheduler()
                .runAtFixedRate(plugin, t -> task.run(),
                        Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        trackedTasks.add(st);
        return st;
    }

    /** Cancels all tracked tasks — call on plugin disable. */
    public void cancelAll() {
        // Each cancel is guarded separately so one failing task does not stop the rest; the set is
        // cleared once all have been tried.
        for (ScheduledTask task : trackedTasks) {
            try {
                if (!task.isCancelled()) task.cancel();
            } catch (Throwable ignored) {}
        }
        trackedTasks.clear();

        // The plugin-wide cancelTasks calls also reach pending async and global tasks that were
        // never tracked, such as those from runAsync and runGlobal.
        if (plugin != null && Bukkit.getServer() != null) {
            try {
                Bukkit.getAsyncScheduler().cancelTasks(plugin);
                Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
            } catch (Throwable ignored) {}
        }
    }
}
