/*
 * Handles /broadcast by switching on the first argument to private subcommand methods. Each method
 * checks its own permission through allowed() before calling into the AnnounceModule. A first word
 * that is not a subcommand is joined back with the rest and broadcast as a shout. Every path
 * returns true, so Bukkit never prints the command's usage line; all feedback goes out as named
 * messages through plugin.send. Tab completion offers subcommands, group ids and announcement ids,
 * filtered by the prefix being typed.
 */
package net.beltaza.chatcore.announce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code /broadcast}.
 *
 * <p>The bare form ({@code /broadcast hello there}) says the words, so the
 * command doubles as a staff shout-out. The subcommands list the schedule,
 * run an announcement immediately, pause or resume a group and reload.
 *
 * <p>A shout that starts with one of the reserved words below is taken as
 * that subcommand; {@code /broadcast say ...} says it as plain text.
 */
public final class BroadcastCommand implements CommandExecutor, TabCompleter {

    /** Words that are subcommands and cannot start a plain text shout. */
    private static final List<String> RESERVED =
            List.of("say", "list", "now", "pause", "resume", "reload", "help");

    /**
     * The module every lookup, permission name, message and delivery goes through.
     */
    private final AnnounceModule plugin;

    public BroadcastCommand(AnnounceModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        // The bare command shows help rather than sending an empty shout.
        if (args.length == 0) {
            help(sender);
            return true;
        }

        // Matching ignores case, so "LIST" acts as "list". "?" also reaches help but is not in
        // RESERVED, so it is never tab-completed.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            // Joining starts at index 1 so the word "say" is dropped. "/broadcast say list"
            // therefore shouts the word "list".
            case "say" -> say(sender, join(args, 1));
            case "list" -> list(sender);
            case "now" -> now(sender, arg(args, 1), arg(args, 2));
            case "pause" -> pause(sender, arg(args, 1), true);
            case "resume" -> pause(sender, arg(args, 1), false);
            case "reload" -> reload(sender);
            case "?", "help" -> help(sender);
            // Joining starts at index 0, so the first word stays in the text: "/broadcast hello
            // there" shouts "hello there".
            default -> say(sender, join(args, 0));
        }
        return true;
    }

    // --- subcommands -------------------------------------------------------

    private void say(CommandSender sender, String message) {
        // Shouting needs only the use permission; every other subcommand checks the admin
        // permission.
        if (!allowed(sender, plugin.usePermission())) return;
        // "/broadcast say" with nothing after it reaches here with an empty string and gets the
        // usage line instead.
        if (message.isBlank()) {
            plugin.send(sender, "usage-say");
            return;
        }
        plugin.broadcastNow(message, sender);
    }

    private void list(CommandSender sender) {
        if (!allowed(sender, plugin.adminPermission())) return;

        plugin.send(sender, "list-header");
        for (AnnounceGroup group : plugin.groups()) {
            // One map is reused for the group and all of its entries. Each entry only overwrites
            // "announcement", so list-entry messages can still use the group's placeholders.
            Map<String, String> values = new HashMap<>(8);
            values.put("group", group.id());
            values.put("count", String.valueOf(group.entries().size()));
            // Whole intervals print without a decimal through trim, for example 5.0 becomes "5".
            values.put("interval", trim(group.intervalMinutes()));
            values.put("order", group.random() ? "random" : "in order");

            long seconds = group.secondsUntilNextRun();
            values.put("seconds", String.valueOf(seconds));
            values.put("time", plugin.timeText().format(seconds));

            // A group is shown as live only when its own running flag and the master switch are
            // both on.
            boolean live = group.running() && plugin.masterEnabled();
            plugin.send(sender, live ? "list-group" : "list-group-off", values);

            for (Announcement entry : group.entries()) {
                values.put("announcement", entry.id());
                plugin.send(sender, "list-entry", values);
            }
        }
    }

    private void now(CommandSender sender, String groupId, String announcementId) {
        if (!allowed(sender, plugin.adminPermission())) return;

        // When the group argument is missing, groupId is an empty string and is passed to the
        // lookup as it is.
        AnnounceGroup group = plugin.group(groupId);
        if (group == null) {
            plugin.send(sender, "unknown-group", Map.of("input", groupId));
            return;
        }

        // With no announcement id the group's pick() chooses; otherwise the entry is found by its
        // id.
        Announcement entry = announcementId.isEmpty()
                ? group.pick() : group.byId(announcementId);
        if (entry == null) {
            // A null from pick is reported as an unknown group with the group id as input. A null
            // from byId is reported as an unknown announcement with the typed id.
            plugin.send(sender, announcementId.isEmpty() ? "unknown-group" : "unknown-announcement",
                    Map.of("input", announcementId.isEmpty() ? groupId : announcementId));
            return;
        }
        // Delivery happens at once, using the group's base placeholder values, and the sender is
        // passed along.
        plugin.deliver(entry, plugin.baseValues(group, entry), sender);
    }

    private void pause(CommandSender sender, String groupId, boolean paused) {
        if (!allowed(sender, plugin.adminPermission())) return;

        AnnounceGroup group = plugin.group(groupId);
        if (group == null) {
            plugin.send(sender, "unknown-group", Map.of("input", groupId));
            return;
        }
        // Pause and resume share this method; the flag alone decides the direction and the reply
        // message.
        plugin.pause(group, paused);
        plugin.send(sender, paused ? "paused" : "resumed", Map.of("group", group.id()));
    }

    private void reload(CommandSender sender) {
        if (!allowed(sender, plugin.adminPermission())) return;
        plugin.reload();
        plugin.send(sender, "reloaded", Map.of(
                "groups", String.valueOf(plugin.groups().size()),
                "count", String.valueOf(plugin.allAnnouncements().size())));
        // After a reload, an extra notice is sent when the module reports that aliases need a
        // restart.
        if (plugin.aliasesNeedRestart()) plugin.send(sender, "aliases-restart");
    }

    private void help(CommandSender sender) {
        plugin.send(sender, "usage-say");
        // The say usage goes to everyone, even without the use permission; the admin lines only go
        // to admin permission holders.
        if (has(sender, plugin.adminPermission())) {
            plugin.send(sender, "usage-list");
            plugin.send(sender, "usage-now");
            plugin.send(sender, "usage-pause");
            plugin.send(sender, "usage-reload");
        }
    }

    // --- helpers -----------------------------------------------------------

    private static String arg(String[] args, int index) {
        // A missing argument becomes an empty string instead of throwing an index error.
        return args.length > index ? args[index] : "";
    }

    private static String join(String[] args, int from) {
        // For example, args ["say"] joined from index 1 gives "".
        if (args.length <= from) return "";
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static String trim(double value) {
        // Whole numbers drop the fraction: 5.0 gives "5", while 2.5 stays "2.5".
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private static boolean has(CommandSender sender, String permission) {
        return Perms.permits(sender, permission);
    }

    private boolean allowed(CommandSender sender, String permission) {
        if (has(sender, permission)) return true;
        // A denied sender is told which permission is missing. Players also hear the error sound,
        // while the console only gets the message.
        plugin.send(sender, "no-permission", Map.of("permission", permission));
        if (sender instanceof Player player) plugin.errorSound().play(player);
        return false;
    }

    // --- tab completion ----------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> offered = new ArrayList<>();

        if (args.length == 1) {
            // `say` is always shown; the rest only to people who can use them.
            offered.add("say");
            if (has(sender, plugin.adminPermission())) {
                // subList starts at 1 to skip "say", which was already added; "help" is included.
                offered.addAll(RESERVED.subList(1, RESERVED.size()));
            }
        } else if (args.length == 2 && has(sender, plugin.adminPermission())) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Group ids are offered for the second word only after now, pause or resume.
            if (sub.equals("now") || sub.equals("pause") || sub.equals("resume")) {
                for (AnnounceGroup group : plugin.groups()) offered.add(group.id());
            }
        } else if (args.length == 3 && has(sender, plugin.adminPermission())
                && args[0].equalsIgnoreCase("now")) {
            // The third word of "now" offers the ids of the named group's announcements; an
            // unknown group offers nothing.
            AnnounceGroup group = plugin.group(args[1]);
            if (group != null) {
                for (Announcement entry : group.entries()) offered.add(entry.id());
            }
        }

        if (offered.isEmpty()) return Collections.emptyList();
        // Only the word being typed is matched, as a prefix ignoring case. "PA" matches "pause",
        // and an empty word matches every option.
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (String option : offered) {
            if (option.toLowerCase(Locale.ROOT).startsWith(typed)) matches.add(option);
        }
        return matches;
    }
}
