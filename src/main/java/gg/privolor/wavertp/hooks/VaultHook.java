/*
 * Wraps the Vault Economy service for balance checks, charges and refunds, plus currency text
 * formatting. setup resolves the provider and can be called again to refresh it. Each money method
 * checks isAvailable, which also reads economy.enabled on every call, so disabling it in config
 * makes has, withdraw and deposit report success without touching balances and makes getBalance
 * return 0.
 */
package gg.privolor.wavertp.hooks;

import gg.privolor.wavertp.WaveRTP;

import java.text.DecimalFormat;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Bridge to Vault's economy API. Provides safe deposit / withdraw / balance
 * primitives that no-op gracefully when Vault isn't installed or no economy
 * provider is registered.
 */
public final class VaultHook {

    /**
     * Grouping with at most two decimals, e.g. 1234.5 gives "1,234.5" and 1000 gives "1,000".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.##");

    private final WaveRTP plugin;
    private Economy economy;

    public VaultHook(WaveRTP plugin) {
        this.plugin = plugin;
        setup();
    }

    public void setup() {
        // Cleared first so a missing plugin, missing registration or failed lookup leaves no
        // earlier provider behind.
        economy = null;
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) return;
        try {
            RegisteredServiceProvider<Economy> rsp =
                    Bukkit.getServicesManager().getRegistration(Economy.class);
            if (rsp != null) {
                economy = rsp.getProvider();
                plugin.getLogger().info("Hooked into Vault economy: " + economy.getName());
            }
        } catch (Throwable ignored) {
            economy = null;
        }
    }

    public boolean isAvailable() {
        return economy != null && plugin.getConfig().getBoolean("economy.enabled", true);
    }

    public double getBalance(OfflinePlayer player) {
        if (!isAvailable() || player == null) return 0.0;
        return economy.getBalance(player);
    }

    public boolean has(OfflinePlayer player, double amount) {
        // Non-positive amounts and a disabled economy both count as affordable.
        if (amount <= 0 || !isAvailable()) return true;
        return economy.has(player, amount);
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        if (amount <= 0 || !isAvailable()) return true;
        EconomyResponse resp = economy.withdrawPlayer(player, amount);
        // A null response counts as a failed transaction.
        return resp != null && resp.transactionSuccess();
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        if (amount <= 0 || !isAvailable()) return true;
        EconomyResponse resp = economy.depositPlayer(player, amount);
        return resp != null && resp.transactionSuccess();
    }

    /**
     * Fills the configured template, e.g. format "%amount% %symbol%" with symbol "$" and 1500
     * gives "1,500 $".
     */
    public String format(double amount) {
        String symbol = plugin.getConfig().getString("economy.currency-symbol", "$");
        String format = plugin.getConfig().getString("economy.currency-format", "%symbol%%amount%");
        return format.replace("%symbol%", symbol).replace("%amount%", DECIMAL_FORMAT.format(amount));
    }
}
