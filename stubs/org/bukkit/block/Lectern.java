/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block;

import org.bukkit.Material;

public class Lectern extends BlockState {
    public Lectern(Block block) {
        super(block.getWorld(), block.getX(), block.getY(), block.getZ(), Material.LECTERN);
    }
}
