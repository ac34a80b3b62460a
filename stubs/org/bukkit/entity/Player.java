// Stand-in de org.bukkit.entity.Player (API de Bukkit): solo los miembros que llama LoansNow.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    boolean hasPermission(String permission);
}
