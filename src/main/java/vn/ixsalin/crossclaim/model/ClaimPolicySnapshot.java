/*
 * Immutable state of one claim: identity, owner, name, flags, chunks, spawn, upkeep and grace
 * state, roles, members and sub-zones. Every change builds a new snapshot through create or a
 * with... method, which the spatial index then publishes through the claim's AtomicReference.
 * create sorts the sub-zones by descending priority and indexes them by the chunks they touch, so
 * findWinningSubZone only scans the zones of one chunk.
 */
package vn.ixsalin.crossclaim.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.ClaimView;
import vn.ixsalin.crossclaim.spatial.ChunkKey;

public record ClaimPolicySnapshot(
        UUID claimId,
        UUID worldId,
        UUID ownerId,
        String name,
        long flagsMask,
        Set<ChunkKey> chunks,
        @Nullable ClaimSpawn spawn,
        long upkeepBalance,
        long lastActiveAt,
        @Nullable Long graceUntil,
        @Nullable String graceReason,
        long nextBillingAt,
        long createdAt,
        Map<String, RoleSnapshot> roles,
        Map<UUID, String> memberRoles,
        List<SubZoneSnapshot> sortedSubZones,
        Map<Long, List<SubZoneSnapshot>> subZonesByChunk) {

    /**
     * Builds a snapshot from copies of the given collections. Sub-zones are sorted by priority,
     * highest first (stable, so equal priorities keep their given order), and indexed by
     * {@link ChunkKey#pack(int, int)} of every chunk each one touches.
     */
    public static ClaimPolicySnapshot create(
            UUID claimId, UUID worldId, UUID ownerId, String name, long flagsMask,
            Collection<ChunkKey> chunks, @Nullable ClaimSpawn spawn,
            long upkeepBalance, long lastActiveAt, @Nullable Long graceUntil, @Nullable String graceReason,
            long nextBillingAt, long createdAt,
            Map<String, RoleSnapshot> roles, Map<UUID, String> memberRoles, List<SubZoneSnapshot> subZones) {
        List<SubZoneSnapshot> sorted = new ArrayList<>(subZones);
        sorted.sort(Comparator.comparingInt(SubZoneSnapshot::priority).reversed());
        Map<Long, List<SubZoneSnapshot>> byChunk = new HashMap<>();
        for (SubZoneSnapshot zone : sorted) {
            for (int cx = zone.minX() >> 4; cx <= zone.maxX() >> 4; cx++) {
                for (int cz = zone.minZ() >> 4; cz <= zone.maxZ() >> 4; cz++) {
                    byChunk.computeIfAbsent(ChunkKey.pack(cx, cz), k -> new ArrayList<>()).add(zone);
                }
            }
        }
        return new ClaimPolicySnapshot(claimId, worldId, ownerId, name, flagsMask,
                Set.copyOf(chunks), spawn, upkeepBalance, lastActiveAt, graceUntil, graceReason,
                nextBillingAt, createdAt,
                Collections.unmodifiableMap(new LinkedHashMap<>(roles)),
                Collections.unmodifiableMap(new HashMap<>(memberRoles)),
                List.copyOf(sorted),
                Collections.unmodifiableMap(byChunk));
    }

    public boolean isInGrace() {
        return graceUntil != null;
    }

    /**
     * The role a player holds here: OWNER for the owner, the member's role otherwise, and
     * VISITOR_EMPTY when that role is not defined on this claim.
     */
    public RoleSnapshot roleFor(@Nullable UUID playerId) {
        String roleId = playerId == null ? "VISITOR"
                : playerId.equals(ownerId) ? "OWNER"
                : memberRoles.getOrDefault(playerId, "VISITOR");
        return roles.getOrDefault(roleId, RoleSnapshot.VISITOR_EMPTY);
    }

    /**
     * The highest-priority sub-zone containing the block, or null when none does.
     */
    @Nullable
    public SubZoneSnapshot findWinningSubZone(int x, int y, int z) {
        List<SubZoneSnapshot> zones = subZonesByChunk.get(ChunkKey.pack(x >> 4, z >> 4));
        if (zones != null) {
            for (SubZoneSnapshot zone : zones) {
                if (zone.contains(x, y, z)) {
                    return zone;
                }
            }
        }
        return null;
    }

    /**
     * The claim flags with the zone's set bits turned on and its clear bits turned off; the claim
     * flags alone when zone is null.
     */
    public long effectiveFlags(@Nullable SubZoneSnapshot zone) {
        return zone == null ? flagsMask : (flagsMask | zone.flagsSetMask()) & ~zone.flagsClearMask();
    }

    public ClaimView toView() {
        return new ClaimView(claimId, worldId, ownerId, name, flagsMask, chunks.size(),
                upkeepBalance, lastActiveAt, nextBillingAt, graceUntil, graceReason);
    }

    public ClaimPolicySnapshot withChunks(Collection<ChunkKey> nextChunks) {
        return create(claimId, worldId, ownerId, name, flagsMask, nextChunks, spawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, roles, memberRoles, sortedSubZones);
    }

    public ClaimPolicySnapshot withFlagsMask(long nextFlagsMask) {
        return create(claimId, worldId, ownerId, name, nextFlagsMask, chunks, spawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, roles, memberRoles, sortedSubZones);
    }

    public ClaimPolicySnapshot withName(String nextName) {
        return create(claimId, worldId, ownerId, nextName, flagsMask, chunks, spawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, roles, memberRoles, sortedSubZones);
    }

    public ClaimPolicySnapshot withSpawn(@Nullable ClaimSpawn nextSpawn) {
        return create(claimId, worldId, ownerId, name, flagsMask, chunks, nextSpawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, roles, memberRoles, sortedSubZones);
    }

    public ClaimPolicySnapshot withOwner(UUID nextOwnerId, Map<UUID, String> nextMembers) {
        return create(claimId, worldId, nextOwnerId, name, flagsMask, chunks, spawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, roles, nextMembers, sortedSubZones);
    }

    public ClaimPolicySnapshot withRolesAndMembers(
            Map<String, RoleSnapshot> nextRoles, Map<UUID, String> nextMembers, List<SubZoneSnapshot> nextZones) {
        return create(claimId, worldId, ownerId, name, flagsMask, chunks, spawn, upkeepBalance,
                lastActiveAt, graceUntil, graceReason, nextBillingAt, createdAt, nextRoles, nextMembers, nextZones);
    }

    public ClaimPolicySnapshot withUpkeepState(
            long nextBalance, long nextLastActiveAt, @Nullable Long nextGraceUntil,
            @Nullable String nextGraceReason, long nextNextBillingAt) {
        return create(claimId, worldId, ownerId, name, flagsMask, chunks, spawn, nextBalance,
                nextLastActiveAt, nextGraceUntil, nextGraceReason, nextNextBillingAt, createdAt,
                roles, memberRoles, sortedSubZones);
    }
}
