/*
 * Draws borders as client-only block display entities sent through PacketEvents, so only the
 * target player sees them and the server holds no entity. Each mesh segment, corner pillar or box
 * edge becomes a thin, fully lit glass beam created by a spawn packet followed by a metadata
 * packet. The ids sent are kept in a per-player session with an expiry task; border and sub-zone
 * sessions live in separate maps, so a player can have one of each and a new show replaces only
 * its own kind. Clearing removes the session, cancels its expiry and sends one destroy packet if
 * the player is online.
 */
package vn.ixsalin.crossclaim.visuals;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.world.states.type.StateTypes;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.spatial.GreedyEdgeMesher;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

/**
 * Renders claim borders and sub-zone boxes using PacketEvents client-side
 * BLOCK_DISPLAY packets. Requires PacketEvents API on classpath and server.
 */
public final class PacketEventsBorderRenderer implements BorderRenderer {

    /**
     * allocId cycles entity ids inside this range, wrapping from ID_MAX back to ID_MIN.
     */
    private static final int ID_MIN = 1_900_000_000;
    private static final int ID_MAX = 2_000_000_000;
    /**
     * Shifts bind tighter than OR, so this packs light level 15 at bit 20 and bit 4: 15728640 |
     * 240 = 15728880.
     */
    private static final int FULLBRIGHT = 15 << 20 | 15 << 4; // block+sky light

    // Translation centers the 8cm beam so segments sit on the block edge
    // instead of offset by half-width.
    private static final Vector3f CENTER_TRANSLATION = new Vector3f(-0.04f, -0.04f, -0.04f);

    /**
     * Schedules each session's expiry task.
     */
    private final FoliaScheduler scheduler;

    /**
     * Holds the entity ids to destroy later and the task to cancel if the session ends early.
     */
    private record DisplaySession(int[] entityIds, ScheduledTask expiryTask) { }

    /**
     * Atomic because sessions can be created and expired from different threads.
     */
    private final AtomicInteger nextEntityId = new AtomicInteger(ID_MIN);
    private final ConcurrentHashMap<UUID, DisplaySession> borderSessions  = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, DisplaySession> subZoneSessions = new ConcurrentHashMap<>();

    public PacketEventsBorderRenderer(FoliaScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Checked on every show and clear; any Throwable, such as missing classes, counts as
     * unavailable.
     */
    public static boolean isAvailable() {
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            return api != null && api.isInitialized();
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ─── BorderRenderer ───────────────────────────────────────────────────────

    @Override
    public void showBorders(Player player,
            List<BorderRenderer.ClaimMeshEntry> entries, int durationSeconds) {
        if (!isAvailable() || player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        // The old session is cleared before the empty check, so an empty or null list simply
        // removes current borders.
        clearSession(pid, borderSessions);
        if (entries == null || entries.isEmpty()) return;

        // Beams are placed relative to the player's block Y.
        double baseY = player.getLocation().getBlockY();

        List<Integer> ids = new ArrayList<>();
        for (BorderRenderer.ClaimMeshEntry entry : entries) {
            int blockStateId = resolveBlockStateId(entry.relation());
            for (GreedyEdgeMesher.EdgeSegment seg : entry.mesh().segments()) {
                int eid = allocId();
                ids.add(eid);
                // Scale grows in the positive direction from the spawn point, so the beam starts
                // at the smaller endpoint: x1=32, x2=16 starts at 16 with length 16.
                double sx = Math.min(seg.x1(), seg.x2());
                double sz = Math.min(seg.z1(), seg.z2());
                // Horizontal segments stretch along X, the rest along Z.
                Vector3f scale = seg.isHorizontal()
                    ? new Vector3f(seg.length(), 0.08f, 0.08f)
                    : new Vector3f(0.08f, 0.08f, seg.length());
                // For a player standing in block Y 64, beams sit at 64.5 and each 6-high pillar
                // spans 62.5 to 68.5.
                spawnBeam(player, eid, sx, baseY + 0.5, sz, scale, blockStateId);
            }
            // Vertical pillars at each corner
            for (GreedyEdgeMesher.CornerPillar pillar : entry.mesh().corners()) {
                int eid = allocId();
                ids.add(eid);
                spawnBeam(player, eid, pillar.x(), baseY - 1.5, pillar.z(),
                    new Vector3f(0.08f, 6.0f, 0.08f), blockStateId);
            }
        }
        // No segments means no session is stored, so hasActiveSession stays false.
        if (ids.isEmpty()) return;

        int[] idArr = ids.stream().mapToInt(Integer::intValue).toArray();
        // The duration is floored at 1 before scheduling; the expiry only clears this map, so a
        // sub-zone box is unaffected.
        ScheduledTask expiry = scheduler.runAsyncDelayed(
            () -> clearSession(pid, borderSessions),
            Math.max(1, durationSeconds));
        // A new show cancels this task in clearSession, so an old expiry cannot remove a newer
        // session unless it is already running.
        borderSessions.put(pid, new DisplaySession(idArr, expiry));
    }

    @Override
    public void showSubZoneBox(Player player,
            int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
            int durationSeconds) {
        if (!isAvailable() || player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        clearSession(pid, subZoneSessions);

        // Min and max accept corners in any order, and the +1 takes in the whole max block:
        // minX=10, maxX=12 gives x0=10, x1=13, dx=3.
        double x0 = Math.min(minX, maxX), x1 = Math.max(minX, maxX) + 1.0;
        double y0 = Math.min(minY, maxY), y1 = Math.max(minY, maxY) + 1.0;
        double z0 = Math.min(minZ, maxZ), z1 = Math.max(minZ, maxZ) + 1.0;
        float dx = (float) Math.max(1.0, x1 - x0);
        float dy = (float) Math.max(1.0, y1 - y0);
        float dz = (float) Math.max(1.0, z1 - z0);

        int stateId = resolveBlockStateId(BorderRelation.SUBZONE);
        // Each axis group below spawns four edges covering every min/max combination of the other
        // two axes, giving all 12 box edges.
        List<Integer> ids = new ArrayList<>(12);

        // X-axis edges
        spawnEdge(player, ids, x0, y0, z0, new Vector3f(dx, 0.08f, 0.08f), stateId);
        spawnEdge(player, ids, x0, y0, z1, new Vector3f(dx, 0.08f, 0.08f), stateId);
        spawnEdge(player, ids, x0, y1, z0, new Vector3f(dx, 0.08f, 0.08f), stateId);
        spawnEdge(player, ids, x0, y1, z1, new Vector3f(dx, 0.08f, 0.08f), stateId);
        // Z-axis edges
        spawnEdge(player, ids, x0, y0, z0, new Vector3f(0.08f, 0.08f, dz), stateId);
        spawnEdge(player, ids, x1, y0, z0, new Vector3f(0.08f, 0.08f, dz), stateId);
        spawnEdge(player, ids, x0, y1, z0, new Vector3f(0.08f, 0.08f, dz), stateId);
        spawnEdge(player, ids, x1, y1, z0, new Vector3f(0.08f, 0.08f, dz), stateId);
        // Y-axis edges
        spawnEdge(player, ids, x0, y0, z0, new Vector3f(0.08f, dy, 0.08f), stateId);
        spawnEdge(player, ids, x1, y0, z0, new Vector3f(0.08f, dy, 0.08f), stateId);
        spawnEdge(player, ids, x0, y0, z1, new Vector3f(0.08f, dy, 0.08f), stateId);
        spawnEdge(player, ids, x1, y0, z1, new Vector3f(0.08f, dy, 0.08f), stateId);

        // Same expiry pattern as borders, removing only the sub-zone session.
        int[] idArr = ids.stream().mapToInt(Integer::intValue).toArray();
        ScheduledTask expiry = scheduler.runAsyncDelayed(
            () -> clearSession(pid, subZoneSessions),
            Math.max(1, durationSeconds));
        subZoneSessions.put(pid, new DisplaySession(idArr, expiry));
    }

    @Override
    public void clear(UUID playerId) {
        // A null id would fail in ConcurrentHashMap.remove, so it is rejected first.
        if (playerId == null) return;
        clearSession(playerId, borderSessions);
        clearSession(playerId, subZoneSessions);
    }

    @Override
    public boolean hasActiveSession(UUID playerId) {
        // A sub-zone box alone reports false, which lets the visualizer's toggle show borders
        // instead of clearing.
        return playerId != null && borderSessions.containsKey(playerId);
    }

    @Override
    public void clearAll() {
        // Iterates over copies of the key sets because clearSession removes entries during the
        // loop.
        for (UUID pid : new ArrayList<>(borderSessions.keySet())) clearSession(pid, borderSessions);
        for (UUID pid : new ArrayList<>(subZoneSessions.keySet())) clearSession(pid, subZoneSessions);
    }

    // ─── Internal ─────────────────────────────────────────────────────────────

    private void clearSession(UUID pid, ConcurrentHashMap<UUID, DisplaySession> map) {
        // Removing first is atomic, so when expiry and a manual clear race, only one gets the
        // session and sends the destroy packet.
        DisplaySession session = map.remove(pid);
        if (session == null) return;
        if (session.expiryTask() != null) {
            // Cancel failures are ignored; when the expiry task itself calls this, it cancels the
            // task already running.
            try { session.expiryTask().cancel(); } catch (Throwable ignored) { }
        }
        // The session is already dropped at this point, so for an offline player or missing
        // PacketEvents the ids are forgotten and no packet is sent.
        if (!isAvailable() || Bukkit.getServer() == null) return;
        Player player = Bukkit.getPlayer(pid);
        if (player == null || !player.isOnline()) return;
        if (session.entityIds().length > 0) {
            PacketEvents.getAPI().getPlayerManager().sendPacketSilently(player,
                new WrapperPlayServerDestroyEntities(session.entityIds()));
        }
    }

    /**
     * Allocates an id, records it in the caller's list for later destruction and spawns the beam.
     */
    private void spawnEdge(Player player, List<Integer> ids,
            double x, double y, double z, Vector3f scale, int blockStateId) {
        int eid = allocId();
        ids.add(eid);
        spawnBeam(player, eid, x, y, z, scale, blockStateId);
    }

    /**
     * Spawns a block display with a random UUID, zero rotation and no velocity, then sends its
     * translation, scale, brightness, two float values and block state in a metadata packet.
     */
    private void spawnBeam(Player player, int entityId,
            double x, double y, double z, Vector3f scale, int blockStateId) {
        WrapperPlayServerSpawnEntity spawn = new WrapperPlayServerSpawnEntity(
            entityId,
            Optional.of(UUID.randomUUID()),
            EntityTypes.BLOCK_DISPLAY,
            new Vector3d(x, y, z),
            0f, 0f, 0f, 0,
            Optional.empty());

        List<EntityData<?>> metadata = List.of(
            new EntityData<>(11,  EntityDataTypes.VECTOR3F,   CENTER_TRANSLATION),
            new EntityData<>(12,  EntityDataTypes.VECTOR3F,   scale),
            new EntityData<>(16,  EntityDataTypes.INT,        FULLBRIGHT),
            new EntityData<>(20,  EntityDataTypes.FLOAT,      66.0f),
            new EntityData<>(21,  EntityDataTypes.FLOAT,      8.0f),
            new EntityData<>(23,  EntityDataTypes.BLOCK_STATE, blockStateId)
        );
        WrapperPlayServerEntityMetadata meta =
            new WrapperPlayServerEntityMetadata(entityId, metadata);

        PlayerManager playerManager = PacketEvents.getAPI().getPlayerManager();
        // Spawn goes first so the metadata that follows refers to the entity just created.
        playerManager.sendPacketSilently(player, spawn);
        playerManager.sendPacketSilently(player, meta);
    }

    private int allocId() {
        // Atomic update: the first id handed out is ID_MIN + 1, and 2_000_000_000 wraps to
        // 1_900_000_000.
        return nextEntityId.updateAndGet(v -> v >= ID_MAX ? ID_MIN : v + 1);
    }

    /**
     * Maps each relation to the global block state id of a coloured glass or gold block; the
     * switch covers all six relations, so it needs no default.
     */
    private static int resolveBlockStateId(BorderRelation relation) {
        return switch (relation) {
            case OWN      -> StateTypes.LIME_STAINED_GLASS.createBlockState().getGlobalId();
            case TRUSTED  -> StateTypes.CYAN_STAINED_GLASS.createBlockState().getGlobalId();
            case FOREIGN  -> StateTypes.RED_STAINED_GLASS.createBlockState().getGlobalId();
            case PREVIEW  -> StateTypes.GOLD_BLOCK.createBlockState().getGlobalId();
            case GRACE    -> StateTypes.ORANGE_STAINED_GLASS.createBlockState().getGlobalId();
            case SUBZONE  -> StateTypes.PURPLE_STAINED_GLASS.createBlockState().getGlobalId();
        };
    }
}
