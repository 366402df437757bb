/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block.data;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;

public class BlockData {
    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    /** Block data of a block placed facing one way (dispensers, droppers, pistons). */
    public static final class Facing extends BlockData implements Directional {
        private final BlockFace facing;

        public Facing(Material material, BlockFace facing) {
            super(material);
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }
    }
}
