/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
    private final List<PotionEffect> customEffects = new ArrayList<>();
    private PotionType basePotionType;
    private ProjectileSource source;

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType basePotionType) {
        this.basePotionType = basePotionType;
    }

    public List<PotionEffect> getCustomEffects() {
        // Returns the live list, unlike Bukkit's immutable copy, so callers can add effects
        // directly.
        return customEffects;
    }

    public ProjectileSource getSource() {
        return source;
    }

    public void setSource(ProjectileSource source) {
        this.source = source;
    }
}
