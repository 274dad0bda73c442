// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    String getName();
    PluginDescriptionFile getDescription();
    Server getServer();
    Logger getLogger();
    boolean isEnabled();
}
