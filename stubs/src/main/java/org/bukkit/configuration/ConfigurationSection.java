// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    boolean contains(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean isString(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    double getDouble(String path, double def);
    long getLong(String path, long def);
    boolean isList(String path);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
