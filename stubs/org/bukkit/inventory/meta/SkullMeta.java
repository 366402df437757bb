/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owningPlayer;

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owningPlayer = owner;
        return true;
    }

    public OfflinePlayer getOwningPlayer() {
        return owningPlayer;
    }
}
