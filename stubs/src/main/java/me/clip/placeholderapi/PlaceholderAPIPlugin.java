// Stand-in of the real PlaceholderAPI (not served by any registry we reach), for running the plugin here.
package me.clip.placeholderapi;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** The plugin named PlaceholderAPI; it holds the registered expansions by identifier. */
public final class PlaceholderAPIPlugin extends JavaPlugin {
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    public PlaceholderAPIPlugin(PluginDescriptionFile description, File dataFolder) {
        super(description, dataFolder);
    }

    /** Null when the server runs without it. */
    public static PlaceholderAPIPlugin getInstance() {
        return Bukkit.getServer().getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi ? papi : null;
    }

    public PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    public boolean register(PlaceholderExpansion expansion) {
        // a second expansion with the same identifier replaces the first, as in the real one
        expansions.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    public boolean unregister(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }
}
