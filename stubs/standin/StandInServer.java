// Stand-in del servidor de Minecraft (el host no se reconstruye): carga el plugin desde plugin.yml,
// guarda los jugadores, registra una economía en memoria para Vault y ejecuta las líneas que se escriben:
// join NOMBRE SALDO | quit NOMBRE | op NOMBRE | NOMBRE /comando ... | console /comando ...
// tab NOMBRE /comando ... | balance NOMBRE | stop
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    private final File root;
    private final PrintStream out;
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>(); // Por nombre en minúsculas
    private final Map<UUID, Double> balances = new HashMap<>();
    private final Economy economy = new MemoryEconomy();
    private final CommandSender console = message -> print("console", message);
    private JavaPlugin plugin;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), new PrintStream(System.out, true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
    }

    // Lee plugin.yml, registra sus comandos y la economía, crea la clase main y llama a onEnable
    public void start() throws Exception {
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        for (Object name : ((Map<?, ?>) description.get("commands")).keySet()) {
            commands.put(name.toString(), new PluginCommand(name.toString()));
        }
        servicesManager.register(Economy.class, economy);
        Bukkit.setServer(this);
        plugin = (JavaPlugin) Class.forName(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + description.get("name")));
        plugin.onEnable();
    }

    public void stop() {
        plugin.onDisable();
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        switch (words[0]) {
            case "join":
                player(words[1]).online = true;
                // The balance is set only on a player's first join in this server, so rejoining
                // never resets money.
                balances.putIfAbsent(player(words[1]).getUniqueId(), Double.parseDouble(words[2]));
                break;
            case "quit":
                player(words[1]).online = false;
                break;
            case "op":
                player(words[1]).op = true;
                break;
            case "balance":
                out.println(words[1] + ": " + economy.getBalance(player(words[1])));
                break;
            case "tab":
                out.println(runCommand(words[1], line, true));
                break;
            default:
                runCommand(words[0], line, false);
        }
    }

    // Ejecuta o completa lo escrito tras la barra; al completar, un espacio final da un último argumento vacío
    private List<String> runCommand(String name, String line, boolean tab) {
        String typed = line.substring(line.indexOf('/') + 1);
        String[] parts = tab ? typed.split(" ", -1) : typed.trim().split(" +");
        PluginCommand command = line.contains("/") ? commands.get(parts[0]) : null;
        if (command == null) {
            out.println("Línea no reconocida: " + line);
            return null;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (tab) {
            return command.getTabCompleter().onTabComplete(sender(name), command, parts[0], args);
        }
        command.getExecutor().onCommand(sender(name), command, parts[0], args);
        return null;
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(), key -> new StandInPlayer(name));
    }

    private void print(String name, String message) {
        out.println("[" + name + "] " + message);
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /**
     * Matches the whole name, ignoring case; Bukkit's getPlayer(String) also accepts a unique
     * prefix of an online player's name.
     */
    @Override
    public Player getPlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase());
        return player != null && player.online ? player : null;
    }

    // El jugador conectado, el conocido desconectado o uno nuevo desconectado
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.online).collect(Collectors.toList());
    }

    private class StandInPlayer implements Player {
        private final String name;
        private final UUID id;
        private boolean online;
        private boolean op;

        StandInPlayer(String name) {
            this.name = name;
            // Como un servidor en modo offline: el UUID sale del nombre y no cambia entre arranques
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        @Override
        public UUID getUniqueId() {
            return id;
        }
        @Override
        public boolean isOnline() {
            return online;
        }
        @Override
        public String getName() {
            return name;
        }
        @Override
        public void sendMessage(String message) {
            print(name, message);
        }
        /**
         * Grants every permission exactly when op is set, whereas Bukkit resolves each node using
         * its declared default and any attachments.
         */
        @Override
        public boolean hasPermission(String permission) {
            return op;
        }
    }

    // Economía en memoria: un saldo por UUID de jugador
    private class MemoryEconomy implements Economy {
        @Override
        public double getBalance(OfflinePlayer player) {
            return balances.getOrDefault(player.getUniqueId(), 0.0);
        }
        /**
         * Never refuses and lets the balance go below zero; Vault's withdrawPlayer returns an
         * EconomyResponse that can report failure.
         */
        @Override
        public void withdrawPlayer(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), getBalance(player) - amount);
        }
        @Override
        public void depositPlayer(OfflinePlayer player, double amount) {
            balances.put(player.getUniqueId(), getBalance(player) + amount);
        }
    }
}
