/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;
    private final Block block;
    private final BlockFace blockFace;
    private final Material bucket;

    /**
     * @param block the block the liquid is emptied into or taken from
     * @param blockFace the clicked face
     * @param bucket the bucket material in the player's hand
     */
    public PlayerBucketEvent(Player who, Block block, BlockFace blockFace, Material bucket) {
        super(who);
        this.block = block;
        this.blockFace = blockFace;
        this.bucket = bucket;
    }

    public Block getBlock() {
        return block;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }

    public Material getBucket() {
        return bucket;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
