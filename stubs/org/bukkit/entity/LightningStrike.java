/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

public class LightningStrike extends Entity {
    private Entity causingEntity;

    public Entity getCausingEntity() {
        return causingEntity;
    }

    public void setCausingEntity(Entity causingEntity) {
        this.causingEntity = causingEntity;
    }

    public Player getCausingPlayer() {
        return causingEntity instanceof Player p ? p : null;
    }
}
