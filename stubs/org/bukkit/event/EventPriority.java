/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event;

/** Handlers run in this order, lowest first. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
