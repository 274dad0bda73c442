/*
 * Runs a chat-clearing command that takes no arguments. It refuses with a message when the feature
 * is switched off, then checks the clear permission through the module, then leaves the wipe
 * itself to the module. Every path returns true, so Bukkit never prints the usage text.
 */
package net.beltaza.chatcore.filter;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class ClearCommand implements CommandExecutor, TabCompleter {

    private final FilterModule plugin;

    ClearCommand(FilterModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!plugin.settings().clearEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, plugin.settings().permClear)) {
            return true;
        }
        plugin.wipe(sender);
        // Nur wer kein Spieler ist, bekommt eine eigene Bestaetigung
        if (!(sender instanceof Player)) {
            plugin.tell(sender, "cleared");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // Der Befehl hat keine Argumente
        return List.of();
    }
}
