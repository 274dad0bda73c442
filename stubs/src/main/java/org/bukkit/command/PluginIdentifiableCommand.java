// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {
    Plugin getPlugin();
}
