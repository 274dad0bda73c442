package net.beltaza.chatcore.msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.chatcore.lib.platform.Players;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /ignore <player>} (adds or, when listed, removes), {@code /unignore <player>} and {@code /ignorelist}. */
public final class IgnoreCommand implements CommandExecutor, TabCompleter {

    enum Mode { TOGGLE, REMOVE, LIST }

    private final MsgModule plugin;
    private final MsgStore store;
    private final Mode mode;

    IgnoreCommand(MsgModule plugin, MsgStore store, Mode mode) {
        this.plugin = plugin;
        this.store = store;
        this.mode = mode;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.say(sender, "players-only");
            return true;
        }
        Settings s = plugin.settings();
        if (!s.ignoreEnabled) {
            plugin.deny(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, s.permIgnore)) return true;
        UUID owner = player.getUniqueId();

        if (mode == Mode.LIST) {
            List<String> names = new ArrayList<>();
            // ignoreList keeps the order the entries were added in.
            for (UUID id : store.ignoreList(owner)) names.add(store.nameOf(id));
            if (names.isEmpty()) plugin.say(sender, "ignore-list-empty");
            else plugin.say(sender, "ignore-list", Map.of("count", String.valueOf(names.size()), "players", String.join(", ", names)));
            return true;
        }

        if (args.length == 0) {
            plugin.say(sender, mode == Mode.TOGGLE ? "usage-ignore" : "usage-unignore");
            return true;
        }
        // Online players first; offline ones are found through the names the store remembered.
        Player online = plugin.getServer().getPlayerExact(args[0]);
        UUID target = online != null ? online.getUniqueId() : store.byName(args[0]);
        if (target == null) {
            // An entry of a player never seen is shown as its uuid (nameOf), so that form finds it too.
            for (UUID id : store.ignoreList(owner)) {
                if (store.nameOf(id).equalsIgnoreCase(args[0])) target = id;
            }
        }
        if (target == null) {
            plugin.deny(sender, "player-unknown", Map.of("player", args[0]));
            return true;
        }
        if (target.equals(owner)) {
            plugin.deny(sender, "cannot-ignore-self");
            return true;
        }
        Map<String, String> who = Map.of("player", online != null ? online.getName() : store.nameOf(target));

        if (mode == Mode.REMOVE || store.ignores(owner, target)) {
            if (store.removeIgnore(owner, target)) plugin.say(sender, "unignored", who);
            else plugin.deny(sender, "not-ignored", who);
            return true;
        }
        // A max-entries of 0 means no limit.
        if (s.ignoreMaxEntries > 0 && store.ignoreCount(owner) >= s.ignoreMaxEntries) {
            plugin.deny(sender, "ignore-list-full", Map.of("max", String.valueOf(s.ignoreMaxEntries)));
            return true;
        }
        // Only an online player's permissions can be checked; offline ones can always be listed.
        if (!s.ignoreAllowBypassHolders && online != null
                && !s.permBypassIgnore.isEmpty() && online.hasPermission(s.permBypassIgnore)) {
            plugin.deny(sender, "cannot-ignore-player", who);
            return true;
        }
        store.addIgnore(owner, target);
        plugin.say(sender, "ignored", who);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 1 || mode == Mode.LIST) return List.of();
        if (mode == Mode.TOGGLE) return Players.visibleNames(sender, args[0]);
        // /unignore offers the own list, which may hold offline players.
        List<String> out = new ArrayList<>();
        if (sender instanceof Player player) {
            String typed = args[0].toLowerCase(Locale.ROOT);
            for (UUID id : store.ignoreList(player.getUniqueId())) {
                String name = store.nameOf(id);
                if (name.toLowerCase(Locale.ROOT).startsWith(typed)) out.add(name);
            }
        }
        return out;
    }
}
