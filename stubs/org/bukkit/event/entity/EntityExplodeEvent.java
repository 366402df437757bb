/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * Lacks Bukkit's getLocation, getYield and setYield; only the entity, block list and explosion
 * result are kept.
 */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final List<Block> blocks;
    private final ExplosionResult result;

    public EntityExplodeEvent(Entity what, List<Block> blocks, ExplosionResult result) {
        super(what);
        this.blocks = blocks;
        this.result = result;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public ExplosionResult getExplosionResult() {
        return result;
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
