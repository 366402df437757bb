/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;

import org.bukkit.potion.PotionEffect;

public class ThrownPotion extends Projectile {
    private final Collection<PotionEffect> effects = new ArrayList<>();

    public Collection<PotionEffect> getEffects() {
        return effects;
    }
}
