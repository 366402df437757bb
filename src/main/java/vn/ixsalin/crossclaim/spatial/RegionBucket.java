/*
 * Holds claim chunk snapshots for a 32×32 area of chunks in a fixed array of 1024 atomic slots,
 * one per chunk. Callers address a slot by index; get, set and compareAndSet each act on one slot,
 * and forEachNonNull scans every index in order, so no lock guards the bucket as a whole.
 */
package vn.ixsalin.crossclaim.spatial;

import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.model.ClaimChunkSnapshot;

/**
 * A fixed-size array of chunk slots for a 32×32 chunk region.
 *
 * <p>The bucket uses {@link AtomicReferenceArray} internally so that individual
 * slot reads and writes are lock-free. Multiple slots may be written
 * concurrently by different threads as long as they target different indices.
 *
 * <p>Slot index is computed by {@link ChunkKey#slot(int, int)}.
 *
 * <p>Capacity is fixed at {@value #CAPACITY} slots (32×32 grid).
 */
public final class RegionBucket {

    /** Total slots = {@value}. */
    public static final int CAPACITY = 1024;

    /**
     * Created full size with every slot null; an index outside 0..1023 makes AtomicReferenceArray
     * throw IndexOutOfBoundsException.
     */
    private final AtomicReferenceArray<ClaimChunkSnapshot> slots =
            new AtomicReferenceArray<ClaimChunkSnapshot>(CAPACITY);

    // ── Slot access ───────────────────────────────────────────────────────────

    /**
     * Returns the snapshot stored at {@code slot} or {@code null} if empty.
     *
     * @param slot slot index in [0, {@link #CAPACITY})
     * @return snapshot or {@code null}
     */
    @Nullable
    public ClaimChunkSnapshot get(int slot) {
        return slots.get(slot);
    }

    /**
     * Stores {@code snapshot} at {@code slot}, overwriting any existing value.
     * Pass {@code null} to clear the slot.
     *
     * @param slot     slot index in [0, {@link #CAPACITY})
     * @param snapshot snapshot to store, or {@code null} to clear
     */
    public void set(int slot, @Nullable ClaimChunkSnapshot snapshot) {
        slots.set(slot, snapshot);
    }

    /**
     * Atomically replaces the value at {@code slot} only if it equals
     * {@code expect}. Returns {@code true} on success.
     *
     * <p>Useful for "insert if absent" and "remove if I own the claim" patterns.
     *
     * @param slot   slot index
     * @param expect expected current value (may be {@code null})
     * @param update new value (may be {@code null} to clear)
     * @return {@code true} if the update succeeded
     */
    public boolean compareAndSet(int slot,
                                  @Nullable ClaimChunkSnapshot expect,
                                  @Nullable ClaimChunkSnapshot update) {
        // AtomicReferenceArray compares by reference identity, so expect must be the very instance
        // now stored, not merely an equal snapshot; a null expect succeeds only on an empty slot.
        return slots.compareAndSet(slot, expect, update);
    }

    // ── Iteration ─────────────────────────────────────────────────────────────

    /**
     * Iterates over all non-null slots and passes each to {@code consumer}.
     * Does not acquire any lock; provides only a weakly-consistent view.
     *
     * @param consumer consumer for each non-null snapshot
     */
    public void forEachNonNull(Consumer<ClaimChunkSnapshot> consumer) {
        // Each slot is read once as the loop passes it, so writes made during the scan may or may
        // not be seen, and the consumer is called in slot order.
        for (int i = 0; i < CAPACITY; i++) {
            ClaimChunkSnapshot snapshot = slots.get(i);
            if (snapshot != null) {
                consumer.accept(snapshot);
            }
        }
    }
}
