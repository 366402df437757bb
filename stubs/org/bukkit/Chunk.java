/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ) {
}
