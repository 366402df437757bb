/*
 * Declares what other plugins may ask of the claim system: lookups and a permission check that
 * return a value at once, and changes that return a CompletableFuture completing with a
 * ClaimResult.
 */
package vn.ixsalin.crossclaim.api;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jetbrains.annotations.Nullable;

/**
 * Integration surface for other plugins.
 */
public interface CrossClaimAPI {

    /**
     * Takes block coordinates, unlike getClaimAtChunk, which takes chunk coordinates.
     */
    Optional<ClaimView> getClaimAt(UUID worldId, int blockX, int blockY, int blockZ);

    Optional<ClaimView> getClaimAtChunk(UUID worldId, int chunkX, int chunkZ);

    /**
     * Mixes chunk coordinates for the area with a block Y for height; playerId may be null, so a
     * check can be asked without a player.
     */
    boolean canPerform(
        @Nullable UUID playerId,
        UUID worldId,
        int chunkX,
        int chunkZ,
        int blockY,
        Capability capability
    );

    /**
     * The result's status reports refusals, such as ALREADY_CLAIMED or CANCELLED_BY_EVENT, instead
     * of a failed future.
     */
    CompletableFuture<ClaimResult> createClaim(UUID ownerId, String name, UUID worldId, int chunkX, int chunkZ);

    /**
     * expectedClaimId may be null.
     */
    CompletableFuture<ClaimResult> claimChunk(
        UUID actorId,
        UUID worldId,
        int chunkX,
        int chunkZ,
        @Nullable UUID expectedClaimId
    );

    CompletableFuture<ClaimResult> unclaimChunk(UUID actorId, UUID worldId, int chunkX, int chunkZ);

    /**
     * roleId may be null.
     */
    CompletableFuture<ClaimResult> setMemberRole(UUID actorId, UUID claimId, UUID targetPlayerId, @Nullable String roleId);

    CompletableFuture<ClaimResult> setFlag(UUID actorId, UUID claimId, ClaimFlag flag, boolean enabled);

    /**
     * Takes two chunk corners and a block Y range for the box, plus an optional preset.
     */
    CompletableFuture<ClaimResult> createSubZone(
        UUID actorId,
        UUID claimId,
        String zoneName,
        int chunkX1,
        int chunkZ1,
        int chunkX2,
        int chunkZ2,
        int boxMinY,
        int boxMaxY,
        @Nullable SubZonePreset preset
    );
}
