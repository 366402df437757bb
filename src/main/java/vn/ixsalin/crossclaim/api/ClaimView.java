/*
 * Holds a read-only copy of one claim's identity, owner, name, flag bits, chunk count and upkeep
 * timing.
 */
package vn.ixsalin.crossclaim.api;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable snapshot of a claim's master data and upkeep projection for public API consumers.
 */
public record ClaimView(
    UUID claimId,
    UUID worldId,
    UUID ownerId,
    String name,
    long flagsMask,
    int chunkCount,
    long upkeepBalance,
    long lastActiveAt,
    long nextBillingAt,
    @Nullable Long graceUntil,
    @Nullable String graceReason
) {

    /**
     * Looks only at graceUntil; graceReason plays no part.
     */
    public boolean isInGrace() {
        return graceUntil != null;
    }

    /**
     * Tests the flag's single bit: with flagsMask 0x30, LEAF_DECAY (0x10) is on and EXPLOSIONS
     * (0x01) is off.
     */
    public boolean hasFlag(ClaimFlag flag) {
        return (flagsMask & flag.mask()) != 0L;
    }
}
