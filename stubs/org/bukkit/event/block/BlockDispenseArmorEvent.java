/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class BlockDispenseArmorEvent extends BlockDispenseEvent {
    private final LivingEntity target;

    public BlockDispenseArmorEvent(Block block, LivingEntity target) {
        super(block);
        this.target = target;
    }

    public LivingEntity getTargetEntity() {
        return target;
    }
}
