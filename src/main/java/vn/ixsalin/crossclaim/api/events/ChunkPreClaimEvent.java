/*
 * Gives listeners the acting player, target claim id, world and chunk before the chunk is added,
 * and lets them veto it through the Cancellable flag.
 */
package vn.ixsalin.crossclaim.api.events;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired synchronously before a chunk is claimed; cancelling it stops the claim.
 */
@Getter
@Setter
public class ChunkPreClaimEvent extends Event implements Cancellable {

    /**
     * One list shared by all instances, returned by both handler accessors as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID actorId;
    private final UUID claimId;
    private final UUID worldId;
    private final int chunkX;
    private final int chunkZ;
    private boolean cancelled;

    public ChunkPreClaimEvent(UUID actorId, UUID claimId, UUID worldId, int chunkX, int chunkZ) {
        // Synchronous, so it is fired on the main thread and the veto is known before the claim
        // goes ahead.
        super(false);
        this.actorId = actorId;
        this.claimId = claimId;
        this.worldId = worldId;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
