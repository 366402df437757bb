/*
 * Tells listeners that an action was refused inside a claim, with the claim snapshot, the
 * capability that was lacking, the world and block position, and an optional actor; the event is
 * Cancellable.
 */
package vn.ixsalin.crossclaim.api.events;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.Capability;
import vn.ixsalin.crossclaim.api.ClaimView;

/**
 * Fired when a block or interaction is denied by the claim protection.
 */
@Getter
@Setter
public class ClaimProtectionDenyEvent extends Event implements Cancellable {

    /**
     * One list shared by all instances, returned by both handler accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimView claim;
    /**
     * Nullable, so a denial with no player behind it can still be reported.
     */
    @Nullable
    private final UUID actorId;
    private final Capability capability;
    private final UUID worldId;
    /**
     * Block coordinates, unlike the chunk coordinates used by the chunk events.
     */
    private final int x;
    private final int y;
    private final int z;
    /**
     * Lombok adds setCancelled for this field only, since the rest are final.
     */
    private boolean cancelled;

    public ClaimProtectionDenyEvent(
        ClaimView claim,
        @Nullable UUID actorId,
        Capability capability,
        UUID worldId,
        int x,
        int y,
        int z
    ) {
        // Synchronous, fired on the main server thread.
        super(false);
        this.claim = claim;
        this.actorId = actorId;
        this.capability = capability;
        this.worldId = worldId;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
