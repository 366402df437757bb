/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory;

import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    public PlayerInventory(Player player) {
        super(null, 36, null);
    }
}
