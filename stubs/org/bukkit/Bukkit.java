// Stand-in de org.bukkit.Bukkit (API de Bukkit): solo los miembros que llama LoansNow.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {
    private static Server server;

    /**
     * A second call replaces the server; Bukkit throws instead.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }
    public static Player getPlayer(String name) {
        return server.getPlayer(name);
    }
    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }
    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
