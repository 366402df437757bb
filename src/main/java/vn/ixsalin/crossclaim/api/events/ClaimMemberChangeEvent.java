/*
 * Tells listeners that a player's role in a claim changed, with the claim snapshot, who made the
 * change, who was changed, and the role ids before and after.
 */
package vn.ixsalin.crossclaim.api.events;

import java.util.UUID;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import vn.ixsalin.crossclaim.api.ClaimView;

/**
 * Fired asynchronously after a member's role in a claim has changed.
 */
@Getter
public class ClaimMemberChangeEvent extends Event {

    /**
     * One list shared by all instances, returned by both handler accessors.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ClaimView claim;
    private final UUID actorId;
    private final UUID targetPlayerId;
    /**
     * May be null, and newRoleId may be null too, so listeners must handle a missing role on
     * either side.
     */
    @Nullable
    private final String previousRoleId;
    @Nullable
    private final String newRoleId;

    public ClaimMemberChangeEvent(
        ClaimView claim,
        UUID actorId,
        UUID targetPlayerId,
        @Nullable String previousRoleId,
        @Nullable String newRoleId
    ) {
        // Asynchronous, so listeners must not use main-thread-only server calls.
        super(true);
        this.claim = claim;
        this.actorId = actorId;
        this.targetPlayerId = targetPlayerId;
        this.previousRoleId = previousRoleId;
        this.newRoleId = newRoleId;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
