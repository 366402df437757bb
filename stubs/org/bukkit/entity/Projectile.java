/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private ProjectileSource shooter;

    public ProjectileSource getShooter() {
        return shooter;
    }

    public void setShooter(ProjectileSource shooter) {
        this.shooter = shooter;
    }

    public UUID getOwnerUniqueId() {
        return shooter instanceof Entity e ? e.getUniqueId() : null;
    }
}
