/*
 * Lets listeners see the owner, proposed name, world and first chunk of a claim before it exists,
 * and veto it through the Cancellable flag.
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
 * Fired synchronously before a claim is created. Other plugins may cancel the creation.
 */
@Getter
@Setter
public class ClaimPreCreateEvent extends Event implements Cancellable {

    /**
     * One list shared by all instances, returned by both handler accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID ownerId;
    private final String claimName;
    private final UUID worldId;
    private final int chunkX;
    private final int chunkZ;
    /**
     * Starts false; Lombok generates isCancelled and setCancelled, which satisfy Cancellable.
     */
    private boolean cancelled;

    public ClaimPreCreateEvent(UUID ownerId, String claimName, UUID worldId, int chunkX, int chunkZ) {
        // Synchronous, so every listener's decision is in place when the firing call returns.
        super(false);
        this.ownerId = ownerId;
        this.claimName = claimName;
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
