/*
 * Reports a removed chunk by claim id, world id and chunk coordinates, with the cause and a
 * deleted-claim flag, and carries no ClaimView snapshot.
 */
package vn.ixsalin.crossclaim.api.events;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired asynchronously after a chunk has been unclaimed; {@code claimDeleted} tells whether the
 * claim itself was removed.
 */
@Getter
public class ChunkPostUnclaimEvent extends Event {

    /**
     * One list shared by all instances, returned by both handler accessors as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID claimId;
    private final UUID worldId;
    private final int chunkX;
    private final int chunkZ;
    /**
     * One of the four UnclaimReason values: manual, forced by an admin, trimmed for upkeep, or
     * expired for upkeep.
     */
    private final UnclaimReason reason;
    private final boolean claimDeleted;

    public ChunkPostUnclaimEvent(
        UUID claimId,
        UUID worldId,
        int chunkX,
        int chunkZ,
        UnclaimReason reason,
        boolean claimDeleted
    ) {
        // Asynchronous, so it must be fired off the main server thread.
        super(true);
        this.claimId = claimId;
        this.worldId = worldId;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.reason = reason;
        this.claimDeleted = claimDeleted;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
