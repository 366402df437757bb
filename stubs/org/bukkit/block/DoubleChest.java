/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public record DoubleChest(InventoryHolder getLeftSide, InventoryHolder getRightSide) implements InventoryHolder {
    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return getLeftSide.getInventory();
    }
}
