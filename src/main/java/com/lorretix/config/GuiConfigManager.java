/*
 * Loads the YAML for a fixed list of menu names from a guis folder in the plugin's data folder,
 * first copying a bundled default for any file that is absent. Loaded menus are kept by name, and
 * get returns the shared EMPTY config for a name with no file, so callers never receive null.
 */
package com.lorretix.config;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GuiConfigManager {

    private final JavaPlugin plugin;
    private final Map<String, GuiConfig> configs = new HashMap<>();

    private static final String[] GUI_NAMES = {
            "baltop", "admin-dashboard", "transaction-history", "confirmation"
    };

    public GuiConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void init() {
        File guisFolder = new File(plugin.getDataFolder(), "guis");
        if (!guisFolder.exists()) {
            guisFolder.mkdirs();
        }

        for (String name : GUI_NAMES) {
            String resourcePath = "guis/" + name + ".yml";
            File file = new File(guisFolder, name + ".yml");

            if (!file.exists()) {
                try {
                    plugin.saveResource(resourcePath, false);
                } catch (IllegalArgumentException ignored) {
                    // Resource not in JAR, skip
                }
            }

            if (file.exists()) {
                configs.put(name, new GuiConfig(YamlConfiguration.loadConfiguration(file)));
            }
        }
    }

    public void reload() {
        // Clearing first drops any menu whose file was deleted since the last load.
        configs.clear();
        init();
    }

    public GuiConfig get(String name) {
        return configs.getOrDefault(name, GuiConfig.EMPTY);
    }
}
