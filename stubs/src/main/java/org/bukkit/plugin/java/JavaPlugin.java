// Stand-in for the Bukkit API: the base class of a plug-in's main class. load does what a server's
// plug-in loader does: it reads plugin.yml, constructs the main class with its data folder and
// gives it the commands that plugin.yml declares.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    // What load hands to the plug-in it constructs, so its field initialisers can read it.
    private static File loadingFolder;
    private static ClassLoader loadingLoader;

    private final File dataFolder = loadingFolder;
    // Holds the jar's plugin.yml and config.yml.
    private final ClassLoader loader = loadingLoader;
    // The commands of plugin.yml, each under its name and its aliases.
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private YamlConfiguration config;

    @SuppressWarnings("unchecked")
    public static JavaPlugin load(ClassLoader loader, File pluginsFolder) throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(resource(loader, "plugin.yml"));
        loadingFolder = new File(pluginsFolder, description.getString("name"));
        loadingLoader = loader;
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.get("commands");
        for (Map.Entry<String, Map<String, Object>> entry : declared.entrySet()) {
            PluginCommand command = new PluginCommand();
            plugin.commands.put(entry.getKey(), command);
            for (Object alias : (List<Object>) entry.getValue().get("aliases")) {
                plugin.commands.put(alias.toString(), command);
            }
        }
        return plugin;
    }

    private static Reader resource(ClassLoader loader, String name) {
        return new InputStreamReader(loader.getResourceAsStream(name), StandardCharsets.UTF_8);
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    // The data folder's config.yml, with the jar's config.yml answering for a missing key.
    public YamlConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        config.setDefaults(YamlConfiguration.loadConfiguration(resource(loader, "config.yml")));
    }

    // Copies the jar's config.yml into the data folder when there is none.
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = loader.getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
