/*
 * A box inside a claim with its own flag changes and per-role capability overrides. Bounds are
 * inclusive block coordinates. flagsSetMask turns claim flags on and flagsClearMask turns them
 * off inside the box; a higher priority wins where sub-zones overlap.
 */
package vn.ixsalin.crossclaim.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public record SubZoneSnapshot(
        UUID id,
        UUID claimId,
        String name,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        long flagsSetMask,
        long flagsClearMask,
        int priority,
        Map<String, Integer> roleOverrides) {

    public SubZoneSnapshot {
        roleOverrides = Collections.unmodifiableMap(new LinkedHashMap<>(roleOverrides));
    }

    public boolean contains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /**
     * True when the box reaches into the given chunk's 16×16 column.
     */
    public boolean intersectsChunk(int chunkX, int chunkZ) {
        return (minX >> 4) <= chunkX && chunkX <= (maxX >> 4) && (minZ >> 4) <= chunkZ && chunkZ <= (maxZ >> 4);
    }
}
