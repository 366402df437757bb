/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.block;

public class BlockPlaceEvent extends org.bukkit.event.Event {
}
