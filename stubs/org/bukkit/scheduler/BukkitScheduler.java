/* Stand-in for the host server's API (not served by any registry): only what CrossClaim and its bStats library call. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** The non-Folia scheduler, as bStats uses it. */
public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
