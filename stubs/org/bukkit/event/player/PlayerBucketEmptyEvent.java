/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.player;

public class PlayerBucketEmptyEvent extends org.bukkit.event.Event {
}
