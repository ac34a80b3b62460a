// Stand-in de org.bukkit.plugin.java.JavaPlugin (API de Bukkit): solo los miembros que llama LoansNow.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private FileConfiguration config;

    // Lo llama el servidor antes de onEnable
    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }
    public void onEnable() {
    }
    public void onDisable() {
    }
    public Server getServer() {
        return server;
    }
    public File getDataFolder() {
        return dataFolder;
    }
    /**
     * Bukkit returns a PluginLogger that prefixes the plugin name, not a logger named after the
     * class.
     */
    public Logger getLogger() {
        return Logger.getLogger(getClass().getSimpleName());
    }
    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    // Copia el config.yml del jar a la carpeta de datos si aún no está
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            if (!file.exists()) {
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }
    /**
     * Reads only the data-folder file, with no jar defaults, and throws when it is missing, unlike
     * Bukkit, which loads the jar's config.yml as defaults.
     */
    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(new File(dataFolder, "config.yml").toPath(), StandardCharsets.UTF_8)) {
            config = new FileConfiguration(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
