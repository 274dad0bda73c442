// Stand-in of the real Bukkit API (not served by any registry we reach), for running the plugin here.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
