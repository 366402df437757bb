/*
 * Implements VaultGateway on top of the Economy service registered with Bukkit. It looks the
 * service up when constructed and again on each refresh call, and it falls back to plain
 * formatting when no provider is found.
 */
package vn.ixsalin.crossclaim.hooks;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * Vault Economy integration (soft-dep).
 */
public final class VaultHook implements VaultGateway {

    private @Nullable Economy economy;

    public VaultHook() {
        refresh();
    }

    /**
     * economy is cleared first, so a failed lookup leaves the hook unavailable rather than keeping
     * an older provider.
     */
    public void refresh() {
        this.economy = null;
        if (Bukkit.getServer() == null || !Bukkit.getPluginManager().isPluginEnabled("Vault")) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            this.economy = rsp.getProvider();
        }
    }

    @Override
    public boolean isAvailable() {
        return this.economy != null;
    }

    @Override
    public boolean withdraw(UUID playerId, double amount) {
        // A missing provider, a null player id, or an amount of zero or less returns false without
        // contacting the economy.
        if (this.economy == null || playerId == null || amount <= 0) return false;
        EconomyResponse resp = this.economy.withdrawPlayer(Bukkit.getOfflinePlayer(playerId), amount);
        return resp != null && resp.transactionSuccess();
    }

    @Override
    public boolean deposit(UUID playerId, double amount) {
        // Turned away without contacting the economy in the same cases as withdraw.
        if (this.economy == null || playerId == null || amount <= 0) return false;
        EconomyResponse resp = this.economy.depositPlayer(Bukkit.getOfflinePlayer(playerId), amount);
        return resp != null && resp.transactionSuccess();
    }

    @Override
    public String format(double amount) {
        // Without a provider, amounts use two decimals, as in VaultGateway.unavailable.
        return (this.economy != null) ? this.economy.format(amount) : String.format("%.2f", amount);
    }
}
