/*
 * Contract for showing a player their own claim borders or a sub-zone box for a number of seconds,
 * with per-player and global clearing and a check for whether borders are showing.
 */
package vn.ixsalin.crossclaim.visuals;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.spatial.GreedyEdgeMesher;

/** SPI for player-local claim border rendering. */
public interface BorderRenderer {
    void showBorders(Player player, List<ClaimMeshEntry> entries, int durationSeconds);
    void showSubZoneBox(Player player, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int durationSeconds);
    void clear(UUID playerId);
    boolean hasActiveSession(UUID playerId);
    void clearAll();
    /**
     * Pairs one claim's meshed edge segments and corners with the relation that decides how they
     * are drawn.
     */
    record ClaimMeshEntry(GreedyEdgeMesher.MeshResult mesh, BorderRelation relation) { }
}
