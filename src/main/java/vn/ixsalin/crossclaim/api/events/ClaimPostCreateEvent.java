/*
 * Gives listeners the snapshot of a newly made claim and the chunk coordinates it was created at.
 */
package vn.ixsalin.crossclaim.api.events;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.api.ClaimView;

/**
 * Fired asynchronously after a claim has been created.
 */
@Getter
public class ClaimPostCreateEvent extends Event {

    /**
     * One list shared by all instances, returned by both handler accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimView claim;
    private final int chunkX;
    private final int chunkZ;

    public ClaimPostCreateEvent(ClaimView claim, int chunkX, int chunkZ) {
        // Asynchronous; Bukkit rejects firing it from the main server thread.
        super(true);
        this.claim = claim;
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
