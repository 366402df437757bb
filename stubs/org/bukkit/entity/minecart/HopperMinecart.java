/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity.minecart;

public interface HopperMinecart extends org.bukkit.entity.Vehicle, org.bukkit.inventory.InventoryHolder {
}
