/* Stand-in for the host server's API (not served by any registry): only what CrossClaim calls. */
package org.bukkit.potion;

import java.util.List;

public record PotionType(List<PotionEffect> getPotionEffects) {
}
