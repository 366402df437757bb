/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
