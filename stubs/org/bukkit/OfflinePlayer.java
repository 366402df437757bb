/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    Player getPlayer();

    boolean isOnline();
}
