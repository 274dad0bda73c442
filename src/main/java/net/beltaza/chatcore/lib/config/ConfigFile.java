package net.beltaza.chatcore.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One YAML file in the plugin's data folder, written from the bundled copy on first start.
 * <p>
 * The values live in the loaded file itself, without attached defaults, so {@code contains()}
 * answers for what the server's file really holds.
 */
public final class ConfigFile {

    private final JavaPlugin plugin;
    private final String name;
    /** Paths whose content belongs to the server owner; kept for a later {@code load(true)}. */
    private volatile String[] userOwned = new String[0];
    private volatile YamlConfiguration yaml;

    public ConfigFile(JavaPlugin plugin, String name) {
        this.plugin = plugin;
        this.name = name;
    }

    /**
     * Reads the server's file. With {@code addMissing}, keys the bundled file has and the server's
     * file lacks are added and saved, except at or below the user-owned paths: a list the owner
     * emptied must stay empty.
     *
     * @throws IllegalStateException if the file is not valid YAML; the message names the file
     */
    public ConfigFile load(boolean addMissing, String... userOwned) {
        if (userOwned.length > 0) {
            this.userOwned = userOwned;
        }
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            loaded.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            throw new IllegalStateException(realPath() + " could not be read: " + e.getMessage(), e);
        }
        if (addMissing && fillFromBundle(loaded)) {
            try {
                loaded.save(file);
            } catch (IOException e) {
                // The values are complete in memory, so the module still runs with them.
                plugin.getLogger().warning("Could not add the missing keys to " + realPath() + ": " + e);
            }
        }
        // Swapped in whole, so a reader never sees a half-loaded file.
        yaml = loaded;
        return this;
    }

    private boolean fillFromBundle(YamlConfiguration loaded) {
        YamlConfiguration bundled;
        try (Reader in = new InputStreamReader(plugin.getResource(name), StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(in);
        } catch (IOException e) {
            throw new IllegalStateException("The bundled " + name + " could not be read", e);
        }
        boolean added = false;
        // Parents come before their children, so a missing section is created before its keys.
        for (String key : bundled.getKeys(true)) {
            if (loaded.contains(key) || userOwned(key)) {
                continue;
            }
            if (bundled.isConfigurationSection(key)) {
                loaded.createSection(key);
            } else {
                loaded.set(key, bundled.get(key));
            }
            added = true;
        }
        return added;
    }

    private boolean userOwned(String key) {
        for (String path : userOwned) {
            if (key.equals(path) || key.startsWith(path + ".")) {
                return true;
            }
        }
        return false;
    }

    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The file as the operator finds it, e.g. {@code plugins/SKChatCore/chat-filter.yml}. */
    public String realPath() {
        return "plugins/" + plugin.getName() + "/" + name;
    }
}
