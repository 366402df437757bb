/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
