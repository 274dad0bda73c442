/*
 * Handles the toggle for whether mentions in public chat ping a player. Only players get past the
 * first check, and the feature switch and the toggle permission are checked next. The command then
 * stores the new mentions-off flag in MsgStore and answers with the matching message. Argument
 * parsing and tab suggestions come from ToggleCommand's shared on/off helpers.
 */
package net.beltaza.chatcore.msg;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /mentions [on|off]} - whether mentions in public chat ping this player. */
public final class MentionsCommand implements CommandExecutor, TabCompleter {

    private final MsgModule plugin;
    private final MsgStore store;

    MentionsCommand(MsgModule plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        Settings settings = plugin.settings();
        if (!settings.mentionsEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permMentionToggle)) return true;

        // The store keeps "off"; no usable argument flips the current state.
        Boolean explicit = ToggleCommand.onOff(args);
        // With no usable argument the stored off flag becomes the new on state: a player whose
        // mentions are off (true) gets on = true, so the store receives off = false.
        boolean on = explicit != null ? explicit : store.mentionsOff(player.getUniqueId());
        store.setMentionsOff(player.getUniqueId(), !on);
        plugin.say(sender, on ? "mentions-enabled" : "mentions-disabled");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return ToggleCommand.onOffCompletions(args);
    }
}
