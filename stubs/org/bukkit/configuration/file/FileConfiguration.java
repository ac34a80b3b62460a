// Stand-in de org.bukkit.configuration.file.FileConfiguration (API de Bukkit): lee YAML con SnakeYAML.
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<?, ?> root;

    public FileConfiguration(Reader reader) {
        Map<?, ?> loaded = new Yaml().load(reader);
        this.root = loaded == null ? Map.of() : loaded;
    }

    // Valor en una ruta con puntos, como "messages.error.usage-offer"; null si no existe
    public String getString(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
        }
        return value == null || value instanceof Map ? null : value.toString();
    }
}
