/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

/**
 * IgniteCause lists only four causes here, while Bukkit's also has others such as FIREBALL and
 * EXPLOSION; there is no igniting block either.
 */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final IgniteCause cause;
    private final Entity ignitingEntity;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, @Nullable Entity ignitingEntity) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() {
        return cause;
    }

    @Nullable
    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    /** The igniting entity when it is a player, else null. */
    @Nullable
    public Player getPlayer() {
        return ignitingEntity instanceof Player p ? p : null;
    }

    public enum IgniteCause {
        LAVA, FLINT_AND_STEEL, SPREAD, LIGHTNING
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
