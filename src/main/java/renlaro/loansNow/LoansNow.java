package renlaro.loansNow;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

// Clase principal del plugin
public class LoansNow extends JavaPlugin {
    private static Economy econ = null;
    private LoanManager loanManager;

    @Override
    public void onEnable() {
        // Runs first so config.yml exists in the data folder before getConfig reads it.
        saveDefaultConfig();
        // Obtener la economía registrada en Vault
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        // Returning here leaves loanManager null and the command with no executor.
        if (rsp == null) {
            getLogger().severe("No Vault economy found, LoansNow is not enabled");
            return;
        }
        econ = rsp.getProvider();
        loanManager = new LoanManager(this);
        LoanCommand loanCommand = new LoanCommand(this);
        getCommand("prestamo").setExecutor(loanCommand);
        getCommand("prestamo").setTabCompleter(loanCommand);
    }

    @Override
    public void onDisable() {
        // Null when onEnable stopped for lack of an economy.
        if (loanManager != null) {
            loanManager.saveLoans();
        }
    }

    public LoanManager getLoanManager() {
        return loanManager;
    }
    public static Economy getEconomy() {
        return econ;
    }
    // Mensaje de messages.<key> con el prefijo
    public String getMessage(String key) {
        // A missing prefix or message is joined as the text null.
        return getConfig().getString("prefix") + getRawMessage("messages." + key);
    }
    // Texto en la ruta completa, sin prefijo
    public String getRawMessage(String path) {
        return getConfig().getString(path);
    }
    // Vuelve a leer config.yml desde la carpeta de datos
    public void reloadPluginConfig() {
        reloadConfig();
    }
}
