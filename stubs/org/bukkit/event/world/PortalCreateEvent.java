/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.world;

import java.util.List;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.Nullable;

public class PortalCreateEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;
    private final List<BlockState> blocks;
    private final Entity entity;

    public PortalCreateEvent(List<BlockState> blocks, World world, @Nullable Entity entity) {
        super(world);
        this.blocks = blocks;
        this.entity = entity;
    }

    public List<BlockState> getBlocks() {
        return blocks;
    }

    /** The entity that triggered the portal creation, if any. */
    @Nullable
    public Entity getEntity() {
        return entity;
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
