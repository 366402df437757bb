/*
 * Pairs the status of a claim-changing request with an optional claim snapshot and an optional
 * message, and its static factories build the success and failure forms.
 */
package vn.ixsalin.crossclaim.api;

import org.jetbrains.annotations.Nullable;

/**
 * Outcome of a mutation operation against the public API.
 */
public record ClaimResult(
    Status status,
    @Nullable ClaimView claim,
    @Nullable String detail
) {

    /**
     * SUCCESS is the only success value; each other constant names one reason a request was
     * refused or failed.
     */
    public enum Status {
        SUCCESS,
        ALREADY_CLAIMED,
        NOT_CLAIMED,
        NOT_OWNER_OR_NO_PERMISSION,
        MAX_CLAIMS_REACHED,
        CHUNK_LIMIT_REACHED,
        NOT_ADJACENT,
        AMBIGUOUS_ADJACENT_CLAIMS,
        WOULD_DISCONNECT_CLAIM,
        HAS_SUBZONES,
        WORLD_DISABLED,
        IN_SPAWN_PROTECTION,
        CANCELLED_BY_EVENT,
        INVALID_ARGUMENT,
        STORAGE_ERROR
    }

    /**
     * Compares only the status, so a success that carries a null claim still counts.
     */
    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public static ClaimResult success(ClaimView claim) {
        return new ClaimResult(Status.SUCCESS, claim, null);
    }

    /**
     * Unlike the one-argument form, this accepts a null claim and attaches a detail message.
     */
    public static ClaimResult success(@Nullable ClaimView claim, @Nullable String detail) {
        return new ClaimResult(Status.SUCCESS, claim, detail);
    }

    /**
     * Failures built here never carry a claim snapshot.
     */
    public static ClaimResult failure(Status status) {
        return new ClaimResult(status, null, null);
    }

    public static ClaimResult failure(Status status, @Nullable String detail) {
        return new ClaimResult(status, null, detail);
    }
}
