// Stand-in de org.bukkit.OfflinePlayer (API de Bukkit): solo los miembros que llama LoansNow.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    boolean isOnline();
    String getName();
}
