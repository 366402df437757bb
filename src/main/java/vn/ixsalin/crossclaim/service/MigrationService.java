/*
 * Imports GriefPrevention claims. GriefPrevention keeps each claim in ClaimData/<id>.yml with its
 * corners as "world;x;y;z", the owner's UUID (empty for admin claims), the Builders, Containers,
 * Accessors and Managers trust lists, and "Parent Claim ID" (-1 for a top-level claim). Each
 * top-level claim becomes one CrossClaim claim over every chunk its corners cover; its
 * subdivisions become sub-zones of that claim. Claims are taken in ascending id order, so when two
 * GriefPrevention claims cover the same chunk the older claim keeps it. Chunks already claimed in
 * CrossClaim are left alone. A dry run goes through the same steps and counts, but imports nothing.
 */
package vn.ixsalin.crossclaim.service;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.yaml.snakeyaml.Yaml;

import vn.ixsalin.crossclaim.api.ClaimFlag;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;
import vn.ixsalin.crossclaim.model.RoleSnapshot;
import vn.ixsalin.crossclaim.model.SubZoneSnapshot;
import vn.ixsalin.crossclaim.spatial.ChunkKey;
import vn.ixsalin.crossclaim.spatial.SpatialClaimIndex;
import vn.ixsalin.crossclaim.util.ConfigManager;

public final class MigrationService {
    private static final long DAY_MS = 86_400_000L;
    /** Owner given to imported admin claims; PlayerNameCache shows it as "Server". */
    private static final UUID SERVER_ADMIN_UUID = new UUID(0L, 0L);

    private final SpatialClaimIndex spatialIndex;
    private final ClaimService claimService;
    private final ConfigManager config;
    private final Logger logger;

    /**
     * Counts of one migration run. A dry run reports what a live run would have imported.
     */
    public record MigrationReport(int claimsImported, int chunksClaimed, int subZonesImported,
                                  int conflictsResolved, int skippedExistingChunks,
                                  int skippedAdminClaims, int skippedUnknownWorlds) {
    }

    /** One parsed claim file; owner is null for an admin claim. */
    private record GpClaim(long id, long parentId, String world, int minX, int minY, int minZ,
                           int maxX, int maxY, int maxZ, UUID owner, Map<UUID, String> members) {
    }

    public MigrationService(SpatialClaimIndex spatialIndex, ClaimService claimService, ConfigManager config,
                            Logger logger) {
        this.spatialIndex = spatialIndex;
        this.claimService = claimService;
        this.config = config;
        this.logger = logger;
    }

    /**
     * Reads every claim file in gpDir off the main thread and imports the claims. Admin claims
     * are skipped unless includeAdmin, and then belong to the server's admin UUID. A missing or
     * unreadable folder gives an all-zero report.
     */
    public CompletableFuture<MigrationReport> migrateGriefPrevention(Path gpDir, boolean dryRun, boolean includeAdmin) {
        return CompletableFuture.supplyAsync(() -> run(gpDir, dryRun, includeAdmin));
    }

    private MigrationReport run(Path gpDir, boolean dryRun, boolean includeAdmin) {
        // Top-level claims in id order, and subdivisions grouped under their parent's id.
        TreeMap<Long, GpClaim> topLevel = new TreeMap<>();
        Map<Long, List<GpClaim>> children = new HashMap<>();
        for (GpClaim c : readClaims(gpDir)) {
            if (c.parentId() < 0) {
                topLevel.put(c.id(), c);
            } else {
                children.computeIfAbsent(c.parentId(), k -> new ArrayList<>()).add(c);
            }
        }

        int claims = 0, chunks = 0, subZones = 0, conflicts = 0, existing = 0, admin = 0, unknownWorld = 0;
        long now = System.currentTimeMillis();
        long cycleMs = config.getCycleDays() * DAY_MS;
        // Chunks handed to an earlier claim of this run, per world.
        Map<UUID, Set<ChunkKey>> taken = new HashMap<>();

        for (GpClaim c : topLevel.values()) {
            if (c.owner() == null && !includeAdmin) {
                admin++;
                continue;
            }
            World world = Bukkit.getWorld(c.world());
            if (world == null) {
                unknownWorld++;
                continue;
            }
            UUID worldId = world.getUID();
            Set<ChunkKey> takenInWorld = taken.computeIfAbsent(worldId, k -> new HashSet<>());
            Set<ChunkKey> claimChunks = new LinkedHashSet<>();
            int skippedHere = 0;
            for (int cx = c.minX() >> 4; cx <= c.maxX() >> 4; cx++) {
                for (int cz = c.minZ() >> 4; cz <= c.maxZ() >> 4; cz++) {
                    ChunkKey key = new ChunkKey(cx, cz);
                    if (takenInWorld.contains(key)) {
                        conflicts++;
                    } else if (spatialIndex.getChunk(worldId, cx, cz) != null) {
                        skippedHere++;
                    } else {
                        claimChunks.add(key);
                    }
                }
            }
            existing += skippedHere;
            if (claimChunks.isEmpty()) continue;

            UUID claimId = UUID.randomUUID();
            // GriefPrevention claims reach from the corner height up to the sky, and so do their
            // subdivisions here.
            List<SubZoneSnapshot> zones = new ArrayList<>();
            for (GpClaim sub : children.getOrDefault(c.id(), List.of())) {
                zones.add(new SubZoneSnapshot(UUID.randomUUID(), claimId, "GP Sub " + sub.id(),
                        sub.minX(), sub.minY(), sub.minZ(),
                        sub.maxX(), world.getMaxHeight() - 1, sub.maxZ(), 0L, 0L, 10, Map.of()));
            }
            UUID owner = c.owner() != null ? c.owner() : SERVER_ADMIN_UUID;
            Map<UUID, String> members = new LinkedHashMap<>(c.members());
            members.remove(owner);
            ClaimPolicySnapshot policy = ClaimPolicySnapshot.create(
                    claimId, worldId, owner, "GP Claim " + c.id(), ClaimFlag.DEFAULT_MASK,
                    claimChunks, null, 0L, now, null, null, now + cycleMs, now,
                    RoleSnapshot.defaultRoles(), members, zones);

            if (!dryRun) {
                try {
                    if (!claimService.importMigratedClaim(policy, now)) {
                        // A chunk was claimed in CrossClaim while the migration ran.
                        existing += claimChunks.size();
                        continue;
                    }
                } catch (SQLException ex) {
                    logger.log(Level.WARNING, "Failed to import GriefPrevention claim " + c.id(), ex);
                    continue;
                }
            }
            takenInWorld.addAll(claimChunks);
            claims++;
            chunks += claimChunks.size();
            subZones += zones.size();
        }

        MigrationReport report = new MigrationReport(claims, chunks, subZones, conflicts, existing, admin, unknownWorld);
        logger.info("GriefPrevention migration" + (dryRun ? " (dry run)" : "") + " finished: " + report);
        return report;
    }

    /** Parses every .yml file in the folder; a file that cannot be parsed is logged and skipped. */
    private List<GpClaim> readClaims(Path gpDir) {
        List<Path> files;
        try (Stream<Path> s = Files.list(gpDir)) {
            files = s.filter(p -> p.getFileName().toString().endsWith(".yml"))
                    .sorted(Comparator.comparing(Path::toString)).toList();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Cannot read GriefPrevention claim folder " + gpDir, ex);
            return List.of();
        }
        List<GpClaim> result = new ArrayList<>();
        Yaml yaml = new Yaml();
        for (Path file : files) {
            String name = file.getFileName().toString();
            try (Reader reader = Files.newBufferedReader(file)) {
                Map<String, Object> data = yaml.load(reader);
                long id = Long.parseLong(name.substring(0, name.length() - 4));
                String[] lesser = String.valueOf(data.get("Lesser Boundary Corner")).split(";");
                String[] greater = String.valueOf(data.get("Greater Boundary Corner")).split(";");
                Object parent = data.get("Parent Claim ID");
                long parentId = parent instanceof Number n ? n.longValue() : -1L;
                Object ownerValue = data.get("Owner");
                String ownerText = ownerValue == null ? "" : ownerValue.toString().trim();
                UUID owner = ownerText.isEmpty() ? null : UUID.fromString(ownerText);

                // Managers can hand out trust, so they become co-owners; every other trust level
                // becomes a member. The highest level a player holds wins.
                Map<UUID, String> members = new LinkedHashMap<>();
                for (String key : List.of("Accessors", "Containers", "Builders")) {
                    putMembers(members, data.get(key), "MEMBER");
                }
                putMembers(members, data.get("Managers"), "CO_OWNER");

                int x1 = Integer.parseInt(lesser[1].trim()), x2 = Integer.parseInt(greater[1].trim());
                int y1 = Integer.parseInt(lesser[2].trim()), y2 = Integer.parseInt(greater[2].trim());
                int z1 = Integer.parseInt(lesser[3].trim()), z2 = Integer.parseInt(greater[3].trim());
                result.add(new GpClaim(id, parentId, lesser[0],
                        Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
                        Math.max(x1, x2), Math.max(y1, y2), Math.max(z1, z2), owner, members));
            } catch (IOException | RuntimeException ex) {
                logger.log(Level.WARNING, "Skipping unreadable GriefPrevention claim file " + name, ex);
            }
        }
        return result;
    }

    /** Adds the list's player UUIDs; entries that are not UUIDs (public trust, permissions) are ignored. */
    private static void putMembers(Map<UUID, String> members, Object list, String roleId) {
        if (!(list instanceof Collection<?> values)) return;
        for (Object v : values) {
            try {
                members.put(UUID.fromString(String.valueOf(v).trim()), roleId);
            } catch (IllegalArgumentException ignored) {
                // not a player
            }
        }
    }
}
