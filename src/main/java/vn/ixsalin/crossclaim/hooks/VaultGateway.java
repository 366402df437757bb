/*
 * Defines the economy calls the plugin needs: an availability check, a withdrawal and a deposit
 * that report success, and currency formatting.
 */
package vn.ixsalin.crossclaim.hooks;

import java.util.UUID;

/**
 * Economy integration contract.
 */
public interface VaultGateway {

    boolean isAvailable();

    /**
     * Attempt to withdraw funds from the player.
     * @param amount number > 0
     * @return true if withdraw succeeded.
     */
    boolean withdraw(UUID playerId, double amount);

    /**
     * Pays funds back to the player, as when a withdrawn amount could not be credited to a claim.
     * @return true if the deposit succeeded.
     */
    boolean deposit(UUID playerId, double amount);

    String format(double amount);

    /**
     * Returns a gateway that refuses every withdrawal and deposit and formats amounts to two decimals, for
     * example 3.456 becomes "3.46".
     */
    static VaultGateway unavailable() {
        return new VaultGateway() {
            @Override
            public boolean isAvailable() {
                return false;
            }

            @Override
            public boolean withdraw(UUID playerId, double amount) {
                return false;
            }

            @Override
            public boolean deposit(UUID playerId, double amount) {
                return false;
            }

            @Override
            public String format(double amount) {
                return String.format("%.2f", amount);
            }
        };
    }
}
