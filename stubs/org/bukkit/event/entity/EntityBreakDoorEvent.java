/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;

public class EntityBreakDoorEvent extends EntityChangeBlockEvent {
    public EntityBreakDoorEvent(LivingEntity entity, Block targetBlock) {
        super(entity, targetBlock);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
