/*
 * Handles the social-spy command for players. It checks, in order, that the sender is a player,
 * that the feature is enabled and that the sender has the permission, and each failure ends with
 * its own message. It then reads on/off from the first argument through ToggleCommand.onOff and
 * stores the result in MsgStore. If no usable argument is given, it flips the current flag. Tab
 * completion reuses the shared on/off list.
 */
package net.beltaza.chatcore.msg;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class SpyCommand implements CommandExecutor, TabCompleter {

    private final MsgModule plugin;
    private final MsgStore store;

    SpyCommand(MsgModule plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            // Every branch returns true, so Bukkit never prints the command's usage text.
            return true;
        }
        Settings settings = plugin.settings();
        if (!settings.spyEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permSpy)) {
            return true;
        }

        Boolean explicit = ToggleCommand.onOff(args);
        // For example, a bare command while already spying turns spying off, while "yes" turns it
        // on whatever the current state.
        boolean enable = explicit != null ? explicit : !store.spying(player.getUniqueId());

        store.setSpying(player.getUniqueId(), enable);
        plugin.say(sender, enable ? "spy-enabled" : "spy-disabled");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return ToggleCommand.onOffCompletions(args);
    }
}
