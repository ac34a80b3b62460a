// Stand-in de net.milkbowl.vault.economy.Economy (Vault): solo los miembros que llama LoansNow.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);
    /**
     * Vault's withdrawPlayer returns an EconomyResponse; here it returns nothing.
     */
    void withdrawPlayer(OfflinePlayer player, double amount);
    void depositPlayer(OfflinePlayer player, double amount);
}
