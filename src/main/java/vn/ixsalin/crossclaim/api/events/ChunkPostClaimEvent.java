/*
 * Carries the updated claim snapshot, the acting player's id and the chunk coordinates to
 * listeners after a chunk joins a claim.
 */
package vn.ixsalin.crossclaim.api.events;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.api.ClaimView;

/**
 * Fired asynchronously after a chunk has been claimed.
 */
@Getter
public class ChunkPostClaimEvent extends Event {

    /**
     * Bukkit finds listeners through the static getHandlerList, so it and getHandlers must both
     * return this one shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimView claim;
    private final UUID actorId;
    private final int chunkX;
    private final int chunkZ;

    public ChunkPostClaimEvent(ClaimView claim, UUID actorId, int chunkX, int chunkZ) {
        // Passing true marks the event asynchronous; Bukkit rejects calling such an event from the
        // main server thread.
        super(true);
        this.claim = claim;
        this.actorId = actorId;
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
