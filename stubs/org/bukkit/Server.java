// Stand-in de org.bukkit.Server (API de Bukkit): solo los miembros que llaman LoansNow y Bukkit.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;

public interface Server {
    ServicesManager getServicesManager();
    PluginCommand getPluginCommand(String name);
    Player getPlayer(String name); // Solo jugadores conectados
    OfflinePlayer getOfflinePlayer(String name);
    Collection<? extends Player> getOnlinePlayers();
}
