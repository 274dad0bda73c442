/*
 * Lets a player block or allow incoming private messages by storing a "blocked" flag for them in
 * MsgStore. It runs the same player, feature and permission checks as SpyCommand before changing
 * anything. It also holds the static on/off argument parser and tab completer that SpyCommand
 * reuses.
 */
package net.beltaza.chatcore.msg;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ToggleCommand implements CommandExecutor, TabCompleter {

    private final MsgModule plugin;
    private final MsgStore store;

    ToggleCommand(MsgModule plugin, MsgStore store) {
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
        if (!settings.toggleEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, settings.permToggle)) {
            return true;
        }

        // The current state is only needed when the argument gives no answer, but it is read first
        // so the flip can use it.
        boolean blocked = store.messagesBlocked(player.getUniqueId());
        Boolean explicit = onOff(args);
        // "on" stores false (messages allowed) and "off" stores true. With no usable argument, the
        // flag is flipped.
        boolean block = explicit != null ? !explicit : !blocked;

        store.setMessagesBlocked(player.getUniqueId(), block);
        plugin.say(sender, block ? "messages-disabled" : "messages-enabled");
        return true;
    }

    /** Reads on/off from the first argument; {@code null} when there is none or it is not recognised. */
    static Boolean onOff(String[] args) {
        if (args.length == 0) {
            return null;
        }
        // Matching ignores case, so "ON" is treated as true. Only the first argument is read and
        // any others are ignored.
        return switch (args[0].toLowerCase()) {
            case "on", "true", "yes", "enable", "enabled" -> Boolean.TRUE;
            case "off", "false", "no", "disable", "disabled" -> Boolean.FALSE;
            // An unrecognised word such as "maybe" gives null, and the caller treats that the same
            // as no argument.
            default -> null;
        };
    }

    static List<String> onOffCompletions(String[] args) {
        // Completes only the first argument. For example, "o" gives [on, off], "OF" gives [off]
        // and an empty string gives both.
        if (args.length != 1) {
            return List.of();
        }
        List<String> result = new ArrayList<>(2);
        for (String option : new String[]{"on", "off"}) {
            if (option.startsWith(args[0].toLowerCase())) {
                result.add(option);
            }
        }
        return result;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return onOffCompletions(args);
    }
}
