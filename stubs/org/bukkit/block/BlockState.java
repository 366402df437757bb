/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

/** A block's type at one position, as a growing tree or a spreading block is about to set it. */
public class BlockState {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private final Material type;

    public BlockState(World world, int x, int y, int z, Material type) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Material getType() {
        return type;
    }

    public Block getBlock() {
        return new Block(world, x, y, z);
    }
}
