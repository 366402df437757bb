/*
 * Indexes claims three ways in shared concurrent maps: by world and chunk position, by claim id,
 * and by owner. Chunk lookups find a world's region map, pick a RegionBucket by ChunkKey.regionKey
 * and read one slot by ChunkKey.slot; chunk writes go through compare-and-set on that slot, so
 * insertion never overwrites an occupied chunk. Policies live in one AtomicReference per claim id,
 * and registerClaimPolicy adds the id to its owner's set. Owner and aggregate queries read
 * policies back through those references. Apart from clear, no method touches both the spatial
 * slots and the policy maps.
 */
package vn.ixsalin.crossclaim.spatial;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;
import vn.ixsalin.crossclaim.model.ClaimPolicySnapshot;

/**
 * Lock-free spatial index that maps world-scoped chunk coordinates to claim
 * snapshots and maintains secondary indexes for owner and claim-ID look-ups.
 *
 * <p>All public methods are thread-safe and non-blocking. Reads return the
 * most recently published snapshot (weakly consistent). Chunk slots are
 * published and cleared with compare-and-set.
 *
 * <h3>Internal hierarchy</h3>
 * <pre>
 *   worlds (ConcurrentHashMap&lt;UUID, ConcurrentHashMap&lt;Long, RegionBucket&gt;&gt;)
 *    └─ regions (ConcurrentHashMap&lt;Long, RegionBucket&gt;)
 *         └─ slots (AtomicReferenceArray&lt;ClaimChunkSnapshot&gt;[1024])
 *
 *   claimsById (ConcurrentHashMap&lt;UUID claimId, AtomicReference&lt;ClaimPolicySnapshot&gt;&gt;)
 *   claimsByOwner (ConcurrentHashMap&lt;UUID ownerId, Set&lt;UUID claimIds&gt;&gt;)
 * </pre>
 */
public final class SpatialClaimIndex {

    // worldId → (regionKey → RegionBucket)
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<Long, RegionBucket>> worlds =
            new ConcurrentHashMap<UUID, ConcurrentHashMap<Long, RegionBucket>>();

    // claimId → policy ref
    private final ConcurrentHashMap<UUID, AtomicReference<ClaimPolicySnapshot>> claimsById =
            new ConcurrentHashMap<UUID, AtomicReference<ClaimPolicySnapshot>>();

    // ownerId → set of claimIds
    private final ConcurrentHashMap<UUID, Set<UUID>> claimsByOwner =
            new ConcurrentHashMap<UUID, Set<UUID>>();

    // ── Spatial queries ────────────────────────────────────────────────────────

    /**
     * Returns the chunk snapshot for the specified chunk in the given world,
     * or {@code null} if the chunk is unclaimed.
     *
     * <p>No locking is involved.
     *
     * @param worldId world UUID
     * @param chunkX  chunk X coordinate
     * @param chunkZ  chunk Z coordinate
     * @return immutable snapshot or {@code null}
     */
    @Nullable
    public ClaimChunkSnapshot getChunk(UUID worldId, int chunkX, int chunkZ) {
        // A null world returns null here, before the map lookup; ConcurrentHashMap.get would throw
        // on a null key.
        if (worldId == null) {
            return null;
        }
        ConcurrentHashMap<Long, RegionBucket> regionMap = worlds.get(worldId);
        if (regionMap == null) {
            return null;
        }
        // Both ChunkKey helpers take the same chunk coordinates: one picks the region bucket, the
        // other the slot inside it.
        RegionBucket bucket = regionMap.get(ChunkKey.regionKey(chunkX, chunkZ));
        if (bucket == null) {
            return null;
        }
        return bucket.get(ChunkKey.slot(chunkX, chunkZ));
    }

    /**
     * Returns the chunk snapshot using block coordinates.
     *
     * @param worldId world UUID
     * @param blockX  block X coordinate
     * @param blockZ  block Z coordinate
     * @return immutable snapshot or {@code null}
     */
    @Nullable
    public ClaimChunkSnapshot getClaimAt(UUID worldId, int blockX, int blockZ) {
        // Arithmetic shift rounds toward negative infinity, so block -1 maps to chunk -1 and block
        // 15 to chunk 0, where dividing by 16 would put block -1 in chunk 0.
        return getChunk(worldId, blockX >> 4, blockZ >> 4);
    }

    /**
     * Returns just the claim ID at the given block position, or {@code null}.
     *
     * @param worldId world UUID
     * @param blockX  block X
     * @param blockZ  block Z
     * @return claim UUID or {@code null}
     */
    @Nullable
    public UUID getClaimIdAt(UUID worldId, int blockX, int blockZ) {
        ClaimChunkSnapshot chunk = getClaimAt(worldId, blockX, blockZ);
        // Unclaimed positions and unknown worlds both give null.
        return chunk == null ? null : chunk.claimId();
    }

    // ── Policy queries ─────────────────────────────────────────────────────────

    /**
     * Returns the current policy snapshot for a claim, or {@code null}.
     *
     * @param claimId claim UUID
     * @return policy snapshot or {@code null}
     */
    @Nullable
    public ClaimPolicySnapshot getPolicy(UUID claimId) {
        AtomicReference<ClaimPolicySnapshot> ref = claimsById.get(claimId);
        // Null when the id was never registered or has been unregistered.
        return ref == null ? null : ref.get();
    }

    /**
     * Returns the {@link AtomicReference} for this claim so callers can
     * replace the snapshot atomically.
     *
     * @param claimId claim UUID
     * @return the policy reference or {@code null}
     */
    @Nullable
    public AtomicReference<ClaimPolicySnapshot> getPolicyRef(UUID claimId) {
        // Returns the reference held in the map, so a set on it changes what getPolicy and the
        // aggregate queries return; the owner index is not touched, which is left to
        // registerClaimPolicy or updateOwnerIndex.
        return claimsById.get(claimId);
    }

    // ── Mutation ───────────────────────────────────────────────────────────────

    /**
     * Atomically inserts {@code snapshot} for the given chunk, returning
     * {@code true} if the slot was previously empty.
     *
     * @param worldId  world UUID
     * @param chunkX   chunk X
     * @param chunkZ   chunk Z
     * @param snapshot new snapshot to store
     * @return {@code true} if published successfully
     */
    public boolean tryInsertChunk(UUID worldId, int chunkX, int chunkZ, ClaimChunkSnapshot snapshot) {
        // World maps and buckets are created on first insert and shared by later calls;
        // tryRemoveChunk leaves them in place even when a bucket becomes empty, and only clear
        // drops them.
        ConcurrentHashMap<Long, RegionBucket> regionMap =
                worlds.computeIfAbsent(worldId, k -> new ConcurrentHashMap<Long, RegionBucket>());
        RegionBucket bucket = regionMap.computeIfAbsent(
                ChunkKey.regionKey(chunkX, chunkZ), k -> new RegionBucket());
        // Expecting null means the write happens only into an empty slot; a chunk held by any
        // snapshot returns false and keeps its value.
        return bucket.compareAndSet(ChunkKey.slot(chunkX, chunkZ), null, snapshot);
    }

    /**
     * Atomically removes the chunk if it currently holds {@code expected}.
     * Returns {@code true} if the removal succeeded.
     *
     * @param worldId  world UUID
     * @param chunkX   chunk X
     * @param chunkZ   chunk Z
     * @param expected snapshot to match before clearing
     * @return {@code true} if removed
     */
    public boolean tryRemoveChunk(UUID worldId, int chunkX, int chunkZ, ClaimChunkSnapshot expected) {
        ConcurrentHashMap<Long, RegionBucket> regionMap = worlds.get(worldId);
        if (regionMap == null) {
            return false;
        }
        RegionBucket bucket = regionMap.get(ChunkKey.regionKey(chunkX, chunkZ));
        if (bucket == null) {
            return false;
        }
        // Identity comparison: expected must be the instance currently stored, so a snapshot
        // obtained from getChunk works, while an equal but separate object fails and the slot
        // stays.
        return bucket.compareAndSet(ChunkKey.slot(chunkX, chunkZ), expected, null);
    }

    /**
     * Registers or updates the policy snapshot for a claim, creating the
     * {@link AtomicReference} slot if it does not yet exist.
     *
     * @param policy new policy snapshot to install
     * @return the atomic reference holding the claim's policy
     */
    public AtomicReference<ClaimPolicySnapshot> registerClaimPolicy(ClaimPolicySnapshot policy) {
        // compute runs atomically for this claim id, and an existing reference is updated in place
        // rather than replaced, so any reference handed out earlier by getPolicyRef or this method
        // sees the new policy.
        AtomicReference<ClaimPolicySnapshot> ref = claimsById.compute(
                policy.claimId(), (id, existing) -> {
                    if (existing == null) {
                        return new AtomicReference<ClaimPolicySnapshot>(policy);
                    } else {
                        existing.set(policy);
                        return existing;
                    }
                });
        // Keep the owner index up-to-date
        claimsByOwner.computeIfAbsent(policy.ownerId(), k -> ConcurrentHashMap.newKeySet())
                .add(policy.claimId());
        // The owner set is only added to; if the new policy names a different owner, the id stays
        // in the previous owner's set until updateOwnerIndex or unregisterClaimPolicy removes it.
        return ref;
    }

    /**
     * Removes all index entries for the given claim from the claim store and
     * owner index.  Does NOT clear the spatial slots; those are removed via
     * {@link #tryRemoveChunk}.
     *
     * @param claimId uuid of the claim being deleted
     * @param ownerId owner UUID for index removal
     */
    public void unregisterClaimPolicy(UUID claimId, UUID ownerId) {
        // Only the claim's own entries go; the owner's set stays in the map even when this empties
        // it, and getClaimCountForOwner then reports 0.
        claimsById.remove(claimId);
        Set<UUID> owned = claimsByOwner.get(ownerId);
        if (owned != null) {
            owned.remove(claimId);
        }
    }

    /**
     * Moves a claim from the old owner's index entry to the new owner's.
     *
     * @param claimId   claim UUID being transferred
     * @param oldOwnerId previous owner UUID
     * @param newOwnerId new owner UUID
     */
    public void updateOwnerIndex(UUID claimId, UUID oldOwnerId, UUID newOwnerId) {
        // Removal from the old set and addition to the new one are separate steps, so a concurrent
        // reader can briefly see the claim under neither owner.
        Set<UUID> oldSet = claimsByOwner.get(oldOwnerId);
        if (oldSet != null) {
            oldSet.remove(claimId);
        }
        // Creates the new owner's set on first use; ConcurrentHashMap.newKeySet gives a set that
        // tolerates concurrent adds and removes.
        claimsByOwner.computeIfAbsent(newOwnerId, k -> ConcurrentHashMap.newKeySet()).add(claimId);
    }

    // ── Owner queries ──────────────────────────────────────────────────────────

    /**
     * Returns claim count for a given owner in O(1) via the secondary index.
     *
     * @param ownerId player UUID
     * @return number of claims owned
     */
    public int getClaimCountForOwner(UUID ownerId) {
        Set<UUID> owned = claimsByOwner.get(ownerId);
        // Counts ids in the owner's set without reading any policy.
        return owned == null ? 0 : owned.size();
    }

    /**
     * Returns all owned claim snapshots for the given player.
     *
     * @param ownerId player UUID
     * @return list of policy snapshots owned by this player
     */
    public List<ClaimPolicySnapshot> getOwnedClaims(UUID ownerId) {
        Set<UUID> ids = claimsByOwner.get(ownerId);
        // An owner with no set, or an emptied one, gets an immutable empty list.
        if (ids == null || ids.isEmpty()) {
            return List.of();
        }
        List<ClaimPolicySnapshot> result = new ArrayList<ClaimPolicySnapshot>(ids.size());
        for (UUID claimId : ids) {
            ClaimPolicySnapshot policy = getPolicy(claimId);
            // Ids whose policy was unregistered are skipped, and so are ids whose current policy
            // names another owner, as after registerClaimPolicy changes the owner.
            if (policy != null && policy.ownerId().equals(ownerId)) {
                result.add(policy);
            }
        }
        return result;
    }

    /**
     * Returns the total of all chunks claimed by {@code ownerId}.
     *
     * @param ownerId player UUID
     * @return total chunks
     */
    public int getTotalChunksForOwner(UUID ownerId) {
        int sum = 0;
        for (ClaimPolicySnapshot policy : getOwnedClaims(ownerId)) {
            // Sums the chunk counts each policy carries, not the occupied slots in the spatial
            // index.
            sum += policy.chunks().size();
        }
        return sum;
    }

    /**
     * Returns all claims where the given player is the owner or a trusted member.
     *
     * @param playerId player UUID
     * @return list of accessible claim policies
     */
    public List<ClaimPolicySnapshot> getTrustedClaims(UUID playerId) {
        List<ClaimPolicySnapshot> result = new ArrayList<ClaimPolicySnapshot>();
        // Scans every registered claim, so cost grows with the total claim count rather than the
        // player's; a key in memberRoles counts the same as ownership.
        for (AtomicReference<ClaimPolicySnapshot> ref : claimsById.values()) {
            ClaimPolicySnapshot p = ref.get();
            if (p != null && (p.ownerId().equals(playerId) || p.memberRoles().containsKey(playerId))) {
                result.add(p);
            }
        }
        return result;
    }

    // ── Aggregate queries ──────────────────────────────────────────────────────

    /**
     * Returns all claim policies currently active in the index.
     *
     * @return list of all active claim snapshots
     */
    public List<ClaimPolicySnapshot> getAllClaims() {
        // values() is a live, weakly consistent view, so the presized capacity is only a hint and
        // claims added during the loop may or may not be included.
        Collection<AtomicReference<ClaimPolicySnapshot>> refs = claimsById.values();
        List<ClaimPolicySnapshot> list = new ArrayList<ClaimPolicySnapshot>(refs.size());
        for (AtomicReference<ClaimPolicySnapshot> ref : refs) {
            ClaimPolicySnapshot p = ref.get();
            if (p != null) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * Returns all claims that own at least one chunk within the square of
     * {@code radiusChunks} around {@code (centerChunkX, centerChunkZ)}.
     *
     * @param worldId        world UUID
     * @param centerChunkX   centre chunk X
     * @param centerChunkZ   centre chunk Z
     * @param radiusChunks   search radius in chunks (0 = only centre chunk)
     * @return list of policies whose chunks are near the centre
     */
    public List<ClaimPolicySnapshot> getClaimsInRadius(
            UUID worldId, int centerChunkX, int centerChunkZ, int radiusChunks) {
        // Collects each claim once however many of its chunks fall in the square; radius 1 checks
        // 9 chunks, radius 2 checks 25, and a negative radius checks none and returns an empty
        // list.
        Set<UUID> seen = new HashSet<UUID>();
        List<ClaimPolicySnapshot> result = new ArrayList<ClaimPolicySnapshot>();
        for (int dx = -radiusChunks; dx <= radiusChunks; dx++) {
            for (int dz = -radiusChunks; dz <= radiusChunks; dz++) {
                ClaimChunkSnapshot chunk =
                        getChunk(worldId, centerChunkX + dx, centerChunkZ + dz);
                if (chunk != null && seen.add(chunk.claimId())) {
                    // The policy comes from the chunk snapshot itself, not from claimsById, and a
                    // chunk whose snapshot has no policy still marks its claim id as seen.
                    ClaimPolicySnapshot policy = chunk.policy();
                    if (policy != null) {
                        result.add(policy);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the total number of chunks across all registered claim policies.
     *
     * @return sum of chunk counts of all claims
     */
    public int getTotalChunkCount() {
        // Like getTotalChunksForOwner, counts chunks listed in each policy rather than occupied
        // slots.
        int count = 0;
        for (AtomicReference<ClaimPolicySnapshot> ref : claimsById.values()) {
            ClaimPolicySnapshot p = ref.get();
            if (p != null) {
                count += p.chunks().size();
            }
        }
        return count;
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────────

    /**
     * Clears all data from the index.
     */
    public void clear() {
        // The three maps are cleared one after another, so a reader running meanwhile can see
        // chunks whose policy is already gone.
        worlds.clear();
        claimsById.clear();
        claimsByOwner.clear();
    }
}
