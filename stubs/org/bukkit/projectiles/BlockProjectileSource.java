/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.projectiles;

import org.bukkit.block.Block;

public record BlockProjectileSource(Block getBlock) implements ProjectileSource {
}
