/*
 * Shows claim borders to a single player, choosing per player between a packet-based renderer and
 * the particle renderer. The packet renderer exists only when the packetevents plugin is enabled,
 * its API reports initialized and construction succeeds; otherwise the field stays null and every
 * call goes to particles. Show methods look up claims, classify each against the viewer, mesh its
 * chunks with the configured maximum segment length and pass the list to the selected renderer.
 * Clearing always goes to both renderers, since a player's session may sit in either one.
 */
package vn.ixsalin.crossclaim.visuals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.GreedyEdgeMesher;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.ui.PlatformDetector;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

public final class BorderVisualizer {

    private final SpatialClaimIndex spatialIndex;
    private final PlatformDetector platformDetector;
    private final ConfigManager config;
    private final ParticleBorderRenderer particleRenderer;
    private final BorderRenderer packetRenderer; // null when PacketEvents absent

    public BorderVisualizer(
            SpatialClaimIndex spatialIndex,
            PlatformDetector platformDetector,
            FoliaScheduler scheduler,
            ConfigManager config) {
        this.spatialIndex      = spatialIndex;
        this.platformDetector  = platformDetector;
        this.config            = config;
        this.particleRenderer  = new ParticleBorderRenderer(scheduler, config);

        // Catching Throwable means linkage errors, not just exceptions, also leave the packet
        // renderer null and fall back to particles.
        BorderRenderer pe = null;
        if (isPacketEventsEnabled()) {
            try {
                if (PacketEventsBorderRenderer.isAvailable()) {
                    pe = new PacketEventsBorderRenderer(scheduler);
                }
            } catch (Throwable ignored) { }
        }
        this.packetRenderer = pe;
    }

    /**
     * Returns true when borders were requested and false when they were cleared or the player is
     * offline; it returns true even if no claim was near and nothing was drawn.
     */
    public boolean toggleNearbyBorders(Player player) {
        if (player == null || !player.isOnline()) return false;
        UUID pid = player.getUniqueId();
        BorderRenderer renderer = selectRenderer(player);
        // All renderers are checked because the one holding a session need not be the one selected
        // now; for the packet renderer only border sessions count, not sub-zone boxes.
        if (renderer.hasActiveSession(pid) || particleRenderer.hasActiveSession(pid)
            || (packetRenderer != null && packetRenderer.hasActiveSession(pid))) {
            clear(pid);
            return false;
        }
        showNearbyBorders(player, config.getBorderDurationSeconds());
        return true;
    }

    public void showNearbyBorders(Player player, int durationSeconds) {
        if (player == null || !player.isOnline()) return;
        Location loc = player.getLocation();
        // Arithmetic shift floors to chunk coordinates: block 37 gives chunk 2, block -1 gives
        // chunk -1.
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        // Searches 8 chunks around the player's chunk in the player's current world.
        List<ClaimPolicySnapshot> nearby = spatialIndex.getClaimsInRadius(
            player.getWorld().getUID(), cx, cz, 8);
        // With no claims nearby nothing is sent, so any borders already shown stay as they are.
        if (nearby.isEmpty()) return;

        List<BorderRenderer.ClaimMeshEntry> entries = new ArrayList<>(nearby.size());
        for (ClaimPolicySnapshot policy : nearby) {
            BorderRelation relation = classifyRelation(player.getUniqueId(), policy);
            // Each claim is meshed separately, so neighbouring claims keep separate outlines and
            // relations.
            GreedyEdgeMesher.MeshResult mesh = GreedyEdgeMesher.meshEdges(
                policy.chunks(), config.getMaxSegmentLength());
            entries.add(new BorderRenderer.ClaimMeshEntry(mesh, relation));
        }
        selectRenderer(player).showBorders(player, entries, durationSeconds);
    }

    /**
     * Draws one claim on its own; in the packet renderer this replaces any border session the
     * player already had.
     */
    public void flashClaim(Player player, ClaimPolicySnapshot policy, int durationSeconds) {
        if (player == null || !player.isOnline() || policy == null) return;
        BorderRelation relation = classifyRelation(player.getUniqueId(), policy);
        GreedyEdgeMesher.MeshResult mesh = GreedyEdgeMesher.meshEdges(
            policy.chunks(), config.getMaxSegmentLength());
        selectRenderer(player).showBorders(player,
            List.of(new BorderRenderer.ClaimMeshEntry(mesh, relation)), durationSeconds);
    }

    /**
     * Outlines a single chunk as PREVIEW, whoever owns it.
     */
    public void previewChunk(Player player, int chunkX, int chunkZ, int durationSeconds) {
        if (player == null || !player.isOnline()) return;
        GreedyEdgeMesher.MeshResult mesh = GreedyEdgeMesher.meshEdges(
            Set.of(new ChunkKey(chunkX, chunkZ)), config.getMaxSegmentLength());
        selectRenderer(player).showBorders(player,
            List.of(new BorderRenderer.ClaimMeshEntry(mesh, BorderRelation.PREVIEW)),
            durationSeconds);
    }

    public void showSubZoneBox(Player player,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int durationSeconds) {
        if (player == null || !player.isOnline()) return;
        selectRenderer(player).showSubZoneBox(player,
            minX, minY, minZ, maxX, maxY, maxZ, durationSeconds);
    }

    /**
     * Clears border and sub-zone displays for the player in both renderers.
     */
    public void clear(UUID playerId) {
        particleRenderer.clear(playerId);
        if (packetRenderer != null) packetRenderer.clear(playerId);
    }

    public void clearAll() {
        particleRenderer.clearAll();
        if (packetRenderer != null) packetRenderer.clearAll();
    }

    /**
     * Order of checks matters: a claim in grace shows as GRACE even to its owner, and an owner who
     * is also listed in memberRoles gets OWN, not TRUSTED.
     */
    public static BorderRelation classifyRelation(UUID viewerId, ClaimPolicySnapshot policy) {
        if (policy.isInGrace()) return BorderRelation.GRACE;
        if (policy.ownerId().equals(viewerId)) return BorderRelation.OWN;
        if (policy.memberRoles().containsKey(viewerId)) return BorderRelation.TRUSTED;
        return BorderRelation.FOREIGN;
    }

    /**
     * Block displays are used only when packets are possible and the platform detector says this
     * player's client supports them.
     */
    private BorderRenderer selectRenderer(Player player) {
        if (packetRenderer != null && platformDetector.supportsBlockDisplays(player)) {
            return packetRenderer;
        }
        return particleRenderer;
    }

    /**
     * Returns false when no server is set or the lookup throws, so startup never fails on this
     * check.
     */
    private static boolean isPacketEventsEnabled() {
        try {
            return Bukkit.getServer() != null
                && Bukkit.getPluginManager().isPluginEnabled("packetevents");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
