/* Stand-in for Vault's API (not served by any registry): only what CrossClaim calls. */
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/**
 * Vault's economy service. A server registers an implementation (here {@link InMemoryEconomy})
 * with the services manager under {@code Economy.class}.
 */
public interface Economy {

    /** Takes {@code amount} from the player's account. */
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** Adds {@code amount} to the player's account. */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** Formats an amount for display. */
    String format(double amount);
}
