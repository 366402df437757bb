/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntitySpawnEvent {
    public CreatureSpawnEvent(LivingEntity spawnee) {
        super(spawnee);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }
}
