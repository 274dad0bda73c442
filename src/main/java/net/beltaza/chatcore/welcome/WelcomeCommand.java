package net.beltaza.chatcore.welcome;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.chatcore.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /welcome} command set.
 *
 * <ul>
 *   <li>{@code /welcome} &mdash; greet the open window, or show the usage.</li>
 *   <li>{@code /welcome <player>} &mdash; greet a window by name.</li>
 *   <li>{@code /welcome on|off|toggle} &mdash; hide or show your own joins.</li>
 *   <li>{@code /welcome silent} &mdash; toggle silent mode.</li>
 *   <li>{@code /welcome stats [player]} &mdash; join statistics.</li>
 *   <li>{@code /welcome reload} &mdash; reload the module.</li>
 * </ul>
 */
public final class WelcomeCommand implements CommandExecutor, TabCompleter {

    private final WelcomeModule plugin;

    public WelcomeCommand(WelcomeModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Subcommand words are checked before names, so a player named "on" or "stats" cannot be
        // greeted by name.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            case "reload"        -> reload(sender);
            // "on" shows joins, so `hide` is false, and "off" hides them.
            case "on"            -> visibility(sender, Boolean.FALSE);
            case "off"           -> visibility(sender, Boolean.TRUE);
            // A null `hide` means flip the current state.
            case "toggle"        -> visibility(sender, null);
            case "silent"        -> silent(sender);
            case "stats"         -> stats(sender, args.length > 1 ? args[1] : null);
            case ""              -> greet(sender, null);
            default              -> greet(sender, args[0]);
        }
        return true;
    }

    /**
     * {@code /welcome [player]}: greet a newcomer.
     *
     * <p>With no argument it targets the window open for the caller; with an
     * argument, the window of the named newcomer.
     */
    private void greet(CommandSender sender, String target) {
        if (!(sender instanceof Player greeter)) {
            plugin.message(sender, "players-only");
            return;
        }
        // With greeting disabled, the caller gets the status and usage, with no error sound.
        if (!plugin.greetingEnabled()) {
            status(greeter);
            return;
        }
        if (!Perms.permits(greeter, plugin.greetPermission())) {
            refuse(greeter, "no-permission");
            return;
        }

        // With no argument, the caller's own open window is used. With one, the newcomer's window
        // is looked up by name.
        Greeting open = target == null ? plugin.openFor(greeter.getUniqueId())
                                       : plugin.greetingOf(target);
        if (open == null) {
            // A bare `/welcome` with nothing open is not an error. It shows the status instead.
            if (target == null) status(greeter);
            else refuse(greeter, "greet-unknown", Map.of("input", target));
            return;
        }
        // This runs before the expiry check, so a newcomer greeting themselves is told so even
        // after their window shuts.
        if (open.newcomer().equals(greeter.getUniqueId())) {
            refuse(greeter, "greet-self");
            return;
        }
        if (open.expired()) {
            refuse(greeter, "greet-expired", Map.of("player", open.name()));
            return;
        }
        // A false result is reported as an already-made greeting.
        if (!plugin.greet(greeter, open)) {
            refuse(greeter, "greet-already", Map.of("player", open.name()));
        }
    }

    /** {@code /welcome on|off|toggle} - hide or show the caller's own joins. */
    private void visibility(CommandSender sender, Boolean hide) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return;
        }
        if (!Perms.permits(player, plugin.togglePermission())) {
            refuse(player, "no-permission");
            return;
        }
        boolean hidden;
        UUID id = player.getUniqueId();
        if (hide == null) {
            hidden = plugin.store().toggleHidden(id, player.getName());
        } else {
            hidden = plugin.store().setHidden(id, player.getName(), hide);
        }
        plugin.message(player, hidden ? "hidden" : "shown");
        // Joins just made visible may still be silenced by the server, so the player is told.
        if (!hidden && plugin.silenced(player)) {
            plugin.message(player, "muted-by-server");
        }
    }

    /**
     * {@code /welcome silent} &mdash; toggle the caller's silent mode. Gated by
     * its own permission, unlike {@code on/off}.
     */
    private void silent(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return;
        }
        if (!Perms.permits(player, plugin.silentPermission())) {
            refuse(player, "no-permission");
            return;
        }
        boolean silenced = plugin.store().toggleSilent(player.getUniqueId(), player.getName());
        plugin.message(player, silenced ? "silent-on" : "silent-off");
    }

    /**
     * {@code /welcome stats [player]} &mdash; join statistics for a player.
     *
     * <p>The stats permission covers your own; the stats-others permission
     * covers anyone else's.
     */
    private void stats(CommandSender sender, String named) {
        // Naming yourself, in any case, counts as self and needs only the stats permission.
        boolean self = named == null
                || (sender instanceof Player asked && asked.getName().equalsIgnoreCase(named));
        // Looking up yourself needs a player; the console must name someone.
        if (self && !(sender instanceof Player)) {
            plugin.message(sender, "players-only");
            return;
        }
        // Self lookups check the stats permission, and anyone else needs stats-others.
        if (!Perms.permits(sender, self ? plugin.statsPermission() : plugin.statsOthersPermission())) {
            refuse(sender, "no-permission");
            return;
        }

        UUID id;
        String name;
        if (self) {
            Player me = (Player) sender;
            id = me.getUniqueId();
            name = me.getName();
        } else {
            // Other names are resolved through the store, so an unknown name is refused before any
            // entry is read.
            id = plugin.store().uuidOf(named);
            name = named;
            if (id == null) {
                refuse(sender, "stats-unknown", Map.of("input", named));
                return;
            }
        }

        WelcomeStore.Entry e = plugin.store().get(id);
        // An entry the store does not know is reported as unknown, just like an unresolved name.
        if (!e.known()) {
            refuse(sender, "stats-unknown", Map.of("input", name));
            return;
        }

        Map<String, String> fields = new LinkedHashMap<>(12);
        // The store's name, not the seeker's spelling: a name change should show.
        fields.put("player", e.name().isEmpty() ? name : e.name());
        fields.put("joins", String.valueOf(e.joins()));
        fields.put("number", String.valueOf(e.number()));
        fields.put("first", plugin.when(e.first()));
        fields.put("last", plugin.when(e.last()));
        fields.put("total", String.valueOf(plugin.store().totalJoins()));
        fields.put("registered", String.valueOf(plugin.store().registered()));
        fields.put("online", String.valueOf(Bukkit.getOnlinePlayers().size()));
        fields.put("max", String.valueOf(Bukkit.getMaxPlayers()));
        fields.put("record", String.valueOf(plugin.store().record()));

        plugin.message(sender, "stats-header", fields);
        plugin.line(sender, "stats-joins", fields);
        // An empty time string means no timestamp, and that line is skipped.
        if (!fields.get("first").isEmpty()) plugin.line(sender, "stats-first", fields);
        if (!fields.get("last").isEmpty()) plugin.line(sender, "stats-last", fields);
        plugin.line(sender, "stats-server", fields);
    }

    /** {@code /welcome reload}. */
    private void reload(CommandSender sender) {
        if (!Perms.permits(sender, plugin.adminPermission())) {
            refuse(sender, "no-permission");
            return;
        }
        // The module reloads first, so "reloaded" is only sent once reload returns.
        plugin.reload();
        plugin.message(sender, "reloaded");
    }

    /**
     * The no-argument status message: nobody to greet, followed by the usage
     * lines the player may use.
     */
    private void status(Player player) {
        plugin.message(player, "greet-nobody");
        plugin.messageList(player, "usage");
        if (Perms.permits(player, plugin.silentPermission())) plugin.line(player, "usage-silent");
        if (Perms.permits(player, plugin.adminPermission())) plugin.line(player, "usage-admin");
    }

    /**
     * A refused action: sends the {@code key} message and, to a player, the
     * error sound.
     */
    private void refuse(CommandSender sender, String key) {
        refuse(sender, key, Map.of());
    }

    /** {@link #refuse(CommandSender, String)} carrying the placeholders its line needs. */
    private void refuse(CommandSender sender, String key, Map<String, String> fields) {
        plugin.message(sender, key, fields);
        // The console gets only the message, never a sound.
        if (sender instanceof Player player) plugin.errorSound().play(player);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> out = new ArrayList<>();
        // The last argument is lowercased, so completion is case-insensitive.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            for (String sub : new String[]{"on", "off", "toggle", "silent", "stats", "reload"}) {
                // Subcommands the sender cannot use are not offered.
                if (sub.equals("reload") && !Perms.permits(sender, plugin.adminPermission())) continue;
                if (sub.equals("silent") && !Perms.permits(sender, plugin.silentPermission())) continue;
                if (sub.startsWith(prefix)) out.add(sub);
            }
            // Only the caller's own open window is suggested, in its original casing.
            if (sender instanceof Player player) {
                Greeting open = plugin.openFor(player.getUniqueId());
                if (open != null && open.name().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    out.add(open.name());
                }
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")
                && Perms.permits(sender, plugin.statsOthersPermission())) {
            // A second-argument name is completed only for senders who may read others' stats.
            out.addAll(Players.visibleNames(sender, args[1]));
        }
        return out;
    }
}
