/*
 * Holds an ordered list of configuration sections. Each typed lookup is answered from the first
 * section that contains the path, and the caller's default is used when none does. Announcement
 * reads all its settings through one instance, so the order given to the constructor decides which
 * layer wins.
 */
package net.beltaza.chatcore.announce;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A lookup that falls back through successive configuration sections, so a
 * value set in a more specific section overrides the less specific ones,
 * which override the code default.
 *
 * <p>Presence is checked with {@link ConfigurationSection#contains(String)}
 * rather than by comparing against a sentinel, so falsy values ({@code false},
 * {@code 0}, an empty world list) are taken from the layer that sets them
 * instead of falling through to the next layer.
 */
final class Cascade {

    /**
     * Fixed once the constructor has run; list order is precedence.
     */
    private final List<ConfigurationSection> layers = new ArrayList<>(3);

    /** Most specific section first, least specific last. Nulls are skipped. */
    Cascade(ConfigurationSection... layers) {
        for (ConfigurationSection layer : layers) {
            if (layer != null) this.layers.add(layer);
        }
    }

    String string(String path, String fallback) {
        for (ConfigurationSection layer : layers) {
            if (layer.contains(path)) {
                String value = layer.getString(path);
                // A null value from a layer that contains the path does not end the search; the
                // next layer is tried.
                if (value != null) return value;
            }
        }
        return fallback;
    }

    boolean bool(String path, boolean fallback) {
        for (ConfigurationSection layer : layers) {
            // The first layer containing the path ends the search. If its value cannot be read as
            // a boolean, Bukkit's getBoolean returns the fallback rather than trying the next
            // layer.
            if (layer.contains(path)) return layer.getBoolean(path, fallback);
        }
        return fallback;
    }

    int integer(String path, int fallback) {
        for (ConfigurationSection layer : layers) {
            // Same as bool: a layer whose value is not a number still stops the search and yields
            // the fallback.
            if (layer.contains(path)) return layer.getInt(path, fallback);
        }
        return fallback;
    }

    double number(String path, double fallback) {
        for (ConfigurationSection layer : layers) {
            if (layer.contains(path)) return layer.getDouble(path, fallback);
        }
        return fallback;
    }

    List<String> strings(String path) {
        for (ConfigurationSection layer : layers) {
            // A layer that contains the path ends the search even when its value is not a list.
            if (layer.contains(path)) return layer.getStringList(path);
        }
        return List.of();
    }

    /** Returns the first section found at {@code path}, or {@code null}. */
    ConfigurationSection section(String path) {
        for (ConfigurationSection layer : layers) {
            // Uses getConfigurationSection rather than contains, so a layer holding a plain value
            // at this path is skipped and the next one is tried.
            ConfigurationSection section = layer.getConfigurationSection(path);
            if (section != null) return section;
        }
        return null;
    }
}
