/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

public record PotionEffectType(NamespacedKey getKey, String getName) {
    public static PotionEffectType of(String key) {
        return new PotionEffectType(NamespacedKey.minecraft(key), key.toUpperCase(java.util.Locale.ROOT));
    }
}
