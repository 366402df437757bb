/*
 * Draws claim borders and sub-zone boxes as colored dust particles that only one player sees, each
 * as a repeating task on that player's scheduler. A player has at most one border task and one
 * sub-zone task, tracked in two concurrent maps keyed by UUID. Starting a new display cancels the
 * previous one of the same kind. Each task counts its own runs and cancels and unregisters itself
 * once it passes the run limit derived from the duration, or once the player goes offline.
 */
package vn.ixsalin.crossclaim.visuals;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

import vn.ixsalin.crossclaim.spatial.GreedyEdgeMesher;
import vn.ixsalin.crossclaim.util.ConfigManager;
import vn.ixsalin.crossclaim.util.FoliaScheduler;

public final class ParticleBorderRenderer implements BorderRenderer {

    private final FoliaScheduler scheduler;
    private final ConfigManager config;
    /**
     * Holds the running tasks per player; cancelTask removes an entry whenever it stops that task.
     */
    private final ConcurrentHashMap<UUID, ScheduledTask> borderTasks = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, ScheduledTask> subZoneTasks = new ConcurrentHashMap<>();

    public ParticleBorderRenderer(FoliaScheduler scheduler, ConfigManager config) {
        this.scheduler = scheduler;
        this.config = config;
    }

    @Override
    public void showBorders(Player player, List<ClaimMeshEntry> entries, int durationSeconds) {
        if (player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        // This cancel runs before the empty-list check, so calling with no entries just hides any
        // current border display.
        cancelTask(pid, borderTasks);

        if (entries == null || entries.isEmpty()) return;

        int intervalTicks = config.getParticleIntervalTicks();
        // Sets how many runs fit in the duration: 10 seconds at a 5-tick interval gives 200 / 5 =
        // 40 runs. A result of zero is raised to one, so the border shows at least once.
        int maxRuns = Math.max(1, (durationSeconds * 20) / intervalTicks);
        AtomicInteger runCount = new AtomicInteger(0);
        // Takes a snapshot, so later changes to the caller's list do not change what the task
        // draws.
        List<ClaimMeshEntry> copy = List.copyOf(entries);

        ScheduledTask task = scheduler.runPlayerAtFixedRate(player, 1L, intervalTicks, () -> {
            if (!player.isOnline() || runCount.incrementAndGet() > maxRuns) {
                cancelTask(pid, borderTasks);
                return;
            }

            World world = player.getWorld();
            // The height is read on each run, so the border floats one block above the player's
            // current position as they move.
            double y = player.getLocation().getY() + 1.0D;

            for (ClaimMeshEntry entry : copy) {
                Particle.DustOptions dust = dustFor(entry.relation());
                for (GreedyEdgeMesher.EdgeSegment seg : entry.mesh().segments()) {
                    int len = seg.length();
                    // Particle spacing grows with segment length: a 20-block segment gives 20 / 8
                    // = 2, and a 40-block one gives 5. Spacing never drops below 2, and the far
                    // end gets a particle only when the step lands on it exactly.
                    int step = Math.max(2, len / 8);
                    if (seg.isHorizontal()) {
                        for (int x = seg.x1(); x <= seg.x2(); x += step) {
                            player.spawnParticle(Particle.DUST, new Location(world, x, y, seg.z1()),
                                    1, 0.0D, 0.0D, 0.0D, 0.0D, dust);
                        }
                    } else {
                        for (int z = seg.z1(); z <= seg.z2(); z += step) {
                            player.spawnParticle(Particle.DUST, new Location(world, seg.x1(), y, z),
                                    1, 0.0D, 0.0D, 0.0D, 0.0D, dust);
                        }
                    }
                }
            }
        });

        // Only a returned task is tracked; with null nothing is stored, so clear has nothing to
        // stop.
        if (task != null) {
            borderTasks.put(pid, task);
        }
    }

    @Override
    public void showSubZoneBox(Player player, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int durationSeconds) {
        if (player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        cancelTask(pid, subZoneTasks);

        // Corners are sorted and the upper bounds pushed out by one, so the box wraps whole
        // blocks: minX 5 and maxX 3 give x0 3 and x1 6.
        double x0 = Math.min(minX, maxX);
        double x1 = Math.max(minX, maxX) + 1.0D;
        double y0 = Math.min(minY, maxY);
        double y1 = Math.max(minY, maxY) + 1.0D;
        double z0 = Math.min(minZ, maxZ);
        double z1 = Math.max(minZ, maxZ) + 1.0D;

        int intervalTicks = config.getParticleIntervalTicks();
        int maxRuns = Math.max(1, (durationSeconds * 20) / intervalTicks);
        AtomicInteger runCount = new AtomicInteger(0);
        Particle.DustOptions dust = dustFor(BorderRelation.SUBZONE);

        ScheduledTask task = scheduler.runPlayerAtFixedRate(player, 1L, intervalTicks, () -> {
            if (!player.isOnline() || runCount.incrementAndGet() > maxRuns) {
                cancelTask(pid, subZoneTasks);
                return;
            }
            World w = player.getWorld();
            // These calls draw the twelve box edges: four along x, four along z and four vertical.
            spawnLine(player, w, x0, y0, z0, x1, y0, z0, dust);
            spawnLine(player, w, x0, y0, z1, x1, y0, z1, dust);
            spawnLine(player, w, x0, y1, z0, x1, y1, z0, dust);
            spawnLine(player, w, x0, y1, z1, x1, y1, z1, dust);
            spawnLine(player, w, x0, y0, z0, x0, y0, z1, dust);
            spawnLine(player, w, x1, y0, z0, x1, y0, z1, dust);
            spawnLine(player, w, x0, y1, z0, x0, y1, z1, dust);
            spawnLine(player, w, x1, y1, z0, x1, y1, z1, dust);
            spawnLine(player, w, x0, y0, z0, x0, y1, z0, dust);
            spawnLine(player, w, x1, y0, z0, x1, y1, z0, dust);
            spawnLine(player, w, x0, y0, z1, x0, y1, z1, dust);
            spawnLine(player, w, x1, y0, z1, x1, y1, z1, dust);
        });

        if (task != null) {
            subZoneTasks.put(pid, task);
        }
    }

    private static void spawnLine(Player player, World w,
                                  double x0, double y0, double z0,
                                  double x1, double y1, double z1,
                                  Particle.DustOptions dust) {
        // The point count scales at about one per 1.5 blocks, bounded to 2..24 steps, and steps +
        // 1 points are drawn including both ends. A 6-block edge gives 4 steps and 5 points; a
        // 100-block edge is capped at 24 steps.
        double dist = Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2) + Math.pow(z1 - z0, 2));
        int steps = Math.max(2, Math.min(24, (int) Math.ceil(dist / 1.5D)));
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double px = x0 + (x1 - x0) * t;
            double py = y0 + (y1 - y0) * t;
            double pz = z0 + (z1 - z0) * t;
            player.spawnParticle(Particle.DUST, new Location(w, px, py, pz), 1, 0.0D, 0.0D, 0.0D, 0.0D, dust);
        }
    }

    @Override
    public void clear(UUID playerId) {
        if (playerId == null) return;
        cancelTask(playerId, borderTasks);
        cancelTask(playerId, subZoneTasks);
    }

    @Override
    public boolean hasActiveSession(UUID playerId) {
        // Only border tasks count, so a sub-zone box alone does not make a session active.
        return playerId != null && borderTasks.containsKey(playerId);
    }

    @Override
    public void clearAll() {
        // Iterates over a copy of the keys while cancelTask removes entries from the same map.
        for (UUID pid : new ArrayList<>(borderTasks.keySet())) {
            cancelTask(pid, borderTasks);
        }
        for (UUID pid : new ArrayList<>(subZoneTasks.keySet())) {
            cancelTask(pid, subZoneTasks);
        }
    }

    private void cancelTask(UUID pid, ConcurrentHashMap<UUID, ScheduledTask> map) {
        // The entry is removed before cancelling, so it is gone even if cancel throws; any failure
        // from the task is swallowed.
        ScheduledTask st = map.remove(pid);
        if (st != null) {
            try {
                if (!st.isCancelled()) st.cancel();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Each relation maps to a fixed color at particle size 1.2. A new BorderRelation constant
     * needs a case here, since the switch expression has no default.
     */
    private static Particle.DustOptions dustFor(BorderRelation relation) {
        Color color = switch (relation) {
            case OWN -> Color.fromRGB(34, 197, 94);
            case TRUSTED -> Color.fromRGB(6, 182, 212);
            case FOREIGN -> Color.fromRGB(239, 68, 68);
            case PREVIEW -> Color.fromRGB(250, 204, 21);
            case GRACE -> Color.fromRGB(245, 158, 11);
            case SUBZONE -> Color.fromRGB(168, 85, 247);
        };
        return new Particle.DustOptions(color, 1.2F);
    }
}
