// Stand-in de org.bukkit.command.CommandSender (API de Bukkit): solo los miembros que llama LoansNow.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
