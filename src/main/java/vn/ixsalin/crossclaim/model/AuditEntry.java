/*
 * One row of a claim's audit log: who did what, where and when. actorId is null for actions
 * without a player (environment, system).
 */
package vn.ixsalin.crossclaim.model;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record AuditEntry(
        UUID claimId,
        @Nullable UUID actorId,
        String actorName,
        String action,
        String detail,
        int x,
        int y,
        int z,
        long createdAt) {
}
