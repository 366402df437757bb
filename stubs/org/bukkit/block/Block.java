/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A position in a world; its type is read from and written to the world. */
public record Block(World getWorld, int getX, int getY, int getZ) {
    public Material getType() {
        return getWorld.getTypeAt(getX, getY, getZ);
    }

    public void setType(Material type) {
        getWorld.setTypeAt(getX, getY, getZ, type);
    }

    public Location getLocation() {
        return new Location(getWorld, getX, getY, getZ);
    }

    public Block getRelative(BlockFace face) {
        return new Block(getWorld, getX + face.getModX(), getY + face.getModY(), getZ + face.getModZ());
    }

    public BlockData getBlockData() {
        return new BlockData.Facing(getType(), getWorld.getFacingAt(getX, getY, getZ));
    }
}
