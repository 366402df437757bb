/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity.minecart;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HopperMinecart extends Entity implements Vehicle, InventoryHolder {
    private final Inventory inventory = new Inventory(this, 27, null);

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
