/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

/** A world kept in memory: block types by position, AIR where nothing was set. */
public class World {
    private final String name;
    private final UUID uid;
    private final Map<Long, Material> blocks = new ConcurrentHashMap<>();
    private final Map<Long, BlockFace> facings = new ConcurrentHashMap<>();

    public World(String name, UUID uid) {
        this.name = name;
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    /**
     * Min and max height are fixed here for every world, while a real server takes them from each
     * world's dimension.
     */
    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | ((long) y & 0xFFF);
    }

    public Material getTypeAt(int x, int y, int z) {
        return blocks.getOrDefault(key(x, y, z), Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), type);
    }

    public BlockFace getFacingAt(int x, int y, int z) {
        return facings.getOrDefault(key(x, y, z), BlockFace.NORTH);
    }

    public void setFacingAt(int x, int y, int z, BlockFace facing) {
        facings.put(key(x, y, z), facing);
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /**
     * Only prints the drop; no item entity is spawned, unlike on a real server.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        System.out.println("[world " + name + "] dropped " + item + " at " + location);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof World w && w.uid.equals(uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }
}
