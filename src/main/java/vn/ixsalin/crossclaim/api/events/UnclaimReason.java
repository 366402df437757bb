/*
 * Gives the four causes that ChunkPostUnclaimEvent can report for a removed chunk.
 */
package vn.ixsalin.crossclaim.api.events;

/**
 * Why a chunk was unclaimed.
 */
public enum UnclaimReason {
    MANUAL,
    ADMIN_FORCE,
    UPKEEP_TRIM,
    UPKEEP_EXPIRE
}
