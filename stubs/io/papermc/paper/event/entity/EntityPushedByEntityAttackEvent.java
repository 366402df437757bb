/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;

/** Knockback caused by another entity's attack; shares EntityKnockbackEvent's handler list. */
public class EntityPushedByEntityAttackEvent extends EntityKnockbackEvent {
    private final Entity pushedBy;

    public EntityPushedByEntityAttackEvent(Entity entity, Entity pushedBy) {
        super(entity);
        this.pushedBy = pushedBy;
    }

    public Entity getPushedBy() {
        return pushedBy;
    }
}
