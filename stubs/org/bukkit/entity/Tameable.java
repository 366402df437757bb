/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

import java.util.UUID;

public interface Tameable {
    boolean isTamed();

    UUID getOwnerUniqueId();
}
