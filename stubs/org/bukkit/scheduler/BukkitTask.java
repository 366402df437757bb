/* Stand-in for the host server's API (not served by any registry): only what CrossClaim and its bStats library call. */
package org.bukkit.scheduler;

/** A task handed to the BukkitScheduler. */
public interface BukkitTask {
    void cancel();
}
