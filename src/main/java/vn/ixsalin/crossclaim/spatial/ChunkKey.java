/*
 * Identifies a chunk by its x and z coordinates and holds the index arithmetic the spatial index
 * uses: a packed long key, the key of the 32×32 region holding a chunk, and the chunk's slot in
 * that region.
 */
package vn.ixsalin.crossclaim.spatial;

/**
 * Chunk coordinates within one world; equal coordinates give equal keys.
 */
public record ChunkKey(int x, int z) {

    /**
     * The key dx chunks along x and dz chunks along z from this one.
     */
    public ChunkKey offset(int dx, int dz) {
        return new ChunkKey(x + dx, z + dz);
    }

    /**
     * Packs both coordinates into one long: x in the high 32 bits, z in the low 32 bits.
     */
    public static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /**
     * Key of the 32×32 chunk region holding the chunk; an arithmetic shift keeps negative
     * coordinates in the right region (chunk -1 is in region -1).
     */
    public static long regionKey(int chunkX, int chunkZ) {
        return pack(chunkX >> 5, chunkZ >> 5);
    }

    /**
     * Slot of the chunk inside its region, in 0..1023, row-major by z.
     */
    public static int slot(int chunkX, int chunkZ) {
        return ((chunkZ & 31) << 5) | (chunkX & 31);
    }
}
