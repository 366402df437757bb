/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** An open inventory screen: the container on top, and who looks at it. */
public record InventoryView(Inventory getTopInventory, HumanEntity getPlayer) {
}
