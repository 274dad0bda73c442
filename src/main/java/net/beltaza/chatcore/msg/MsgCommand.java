package net.beltaza.chatcore.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.chatcore.lib.platform.Players;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /msg <player> <message>}. */
public final class MsgCommand implements CommandExecutor, TabCompleter {

    private final MsgModule plugin;
    private final MessageService service;

    MsgCommand(MsgModule plugin, MessageService service) {
        this.plugin = plugin;
        this.service = service;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        // Same gates and order as /r.
        if (!(sender instanceof Player) && !s.allowConsole) {
            plugin.say(sender, "players-only");
            return true;
        }
        if (!plugin.require(sender, s.permUse)) return true;

        if (args.length < 2 || join(args, 1).isBlank()) {
            plugin.say(sender, "usage-msg");
            return true;
        }
        CommandSender recipient = find(sender, args[0], s);
        if (recipient == null) {
            plugin.deny(sender, "player-not-online", Map.of("player", args[0]));
            return true;
        }
        service.send(sender, recipient, join(args, 1));
        return true;
    }

    /**
     * The console by its configured name, else a player the sender can see: by exact name, or by
     * a prefix only one visible name starts with.
     */
    private CommandSender find(CommandSender sender, String name, Settings s) {
        if (s.allowConsole && name.equalsIgnoreCase(s.consoleName)) return plugin.getServer().getConsoleSender();
        List<String> names = Players.visibleNames(sender, name);
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) return plugin.getServer().getPlayerExact(candidate);
        }
        return s.matchPartialNames && names.size() == 1 ? plugin.getServer().getPlayerExact(names.get(0)) : null;
    }

    /** The arguments from index {@code from} on, joined by single spaces. */
    static String join(String[] args, int from) {
        return String.join(" ", Arrays.asList(args).subList(from, args.length));
    }

    /** Suggestions for the first word of a message; {@code args} holds only the message words. */
    static List<String> hints(List<String> suggestions, String[] args) {
        if (args.length != 1) return List.of();
        List<String> out = new ArrayList<>();
        String typed = args[0].toLowerCase(Locale.ROOT);
        for (String hint : suggestions) {
            if (hint.toLowerCase(Locale.ROOT).startsWith(typed)) out.add(hint);
        }
        return out;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) return Players.visibleNames(sender, args[0]);
        return hints(plugin.settings().suggestMessage, Arrays.copyOfRange(args, 1, args.length));
    }
}
