/*
 * What the spatial index stores per claimed chunk: the claim id and the claim's shared policy
 * reference, so a policy swap through the reference is seen by every chunk of the claim.
 */
package vn.ixsalin.crossclaim.model;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

public final class ClaimChunkSnapshot {

    private final UUID claimId;
    private final AtomicReference<ClaimPolicySnapshot> policyRef;

    public ClaimChunkSnapshot(UUID claimId, AtomicReference<ClaimPolicySnapshot> policyRef) {
        this.claimId = claimId;
        this.policyRef = policyRef;
    }

    public UUID claimId() {
        return claimId;
    }

    /**
     * The claim's current policy, or null once it has been cleared from the reference.
     */
    @Nullable
    public ClaimPolicySnapshot policy() {
        return policyRef.get();
    }
}
