package net.beltaza.chatcore.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/** Opens the backend set in the {@code storage:} section of settings.yml. */
public final class StorageFactory {

    private StorageFactory() {
    }

    /** @param section the {@code storage:} section; {@code null} takes the defaults */
    public static Storage baue(JavaPlugin plugin, ConfigurationSection section) {
        String folder = section == null ? "storage" : section.getString("folder", "storage");
        return new YamlStorage(new File(plugin.getDataFolder(), folder));
    }
}
