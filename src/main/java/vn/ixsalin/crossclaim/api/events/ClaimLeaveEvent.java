/*
 * Hands listeners the player and a snapshot of the claim the player has moved out of.
 */
package vn.ixsalin.crossclaim.api.events;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

import vn.ixsalin.crossclaim.api.ClaimView;

/**
 * Fired synchronously when a player leaves a claim.
 */
@Getter
public class ClaimLeaveEvent extends Event {

    /**
     * Bukkit reads this shared list through getHandlerList when listeners register.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ClaimView claim;

    public ClaimLeaveEvent(Player player, ClaimView claim) {
        // Synchronous, fired on the main server thread.
        super(false);
        this.player = player;
        this.claim = claim;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
