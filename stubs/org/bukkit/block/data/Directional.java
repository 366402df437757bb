/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional {
    BlockFace getFacing();
}
