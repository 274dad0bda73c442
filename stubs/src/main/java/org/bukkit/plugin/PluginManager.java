// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);
    void registerEvents(Listener listener, Plugin plugin);
}
