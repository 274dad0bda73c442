/*
 * Handles the admin command and its tab completion, both gated by the admin permission that the
 * plugin reads from settings. A permitted sender's first argument chooses reload, which reloads
 * the running modules and warns about switch changes that need a restart, or status, which prints
 * one line per module slot according to its state. Anything else prints the usage message.
 */
package net.beltaza.chatcore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * {@code /chatcore} - reload and status, no subcommand owning modules. The modules register
 * their own commands; this one is the switchboard behind them.
 */
final class ChatCoreCommand implements CommandExecutor, TabCompleter {

    private final ChatCorePlugin plugin;

    ChatCoreCommand(ChatCorePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String permission = plugin.adminPermission();
        // An empty permission setting opens the command to everyone. Returning true after the
        // denial message keeps Bukkit from printing its own usage text.
        if (!permission.isEmpty() && !sender.hasPermission(permission)) {
            plugin.message(sender, "no-permission", Map.of("permission", permission));
            return true;
        }

        // No arguments becomes "", which falls through to the usage message. Lowering with
        // Locale.ROOT lets "RELOAD" match.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> {
                // reloadAll returns the labels of modules whose switch changed since startup, and
                // each one gets its own restart-needed line.
                for (String module : plugin.reloadAll(sender)) {
                    plugin.message(sender, "restart-needed", Map.of("module", module));
                }
            }
            case "status" -> status(sender);
            default -> plugin.message(sender, "usage", Map.of());
        }
        return true;
    }

    private void status(CommandSender sender) {
        plugin.message(sender, "status-header", Map.of("version", plugin.getDescription().getVersion()));

        for (ChatCorePlugin.Slot slot : plugin.slots()) {
            String label = plugin.label(slot);
            switch (slot.state()) {
                case ON -> {
                    ChatModule module = slot.module();
                    // Map.of rejects null values, so a missing module or detail is replaced by an
                    // empty string below.
                    String detail = module == null ? null : module.statusDetail();
                    plugin.line(sender, "status-on", Map.of(
                            "module", label,
                            "file", module == null ? "" : module.file(),
                            "detail", detail == null ? "" : detail));
                }
                case OFF -> plugin.line(sender, "status-off", Map.of("module", label, "key", slot.key()));
                case CONFLICT -> plugin.line(sender, "status-conflict",
                        Map.of("module", label, "plugin", slot.rival()));
                case FAILED -> plugin.line(sender, "status-failed", Map.of("module", label));
            }
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String permission = plugin.adminPermission();
        // Only the first argument is completed: "re" yields [reload], and "" yields both entries.
        if (args.length != 1 || (!permission.isEmpty() && !sender.hasPermission(permission))) {
            return List.of();
        }
        List<String> out = new ArrayList<>(2);
        String typed = args[0].toLowerCase(Locale.ROOT);
        for (String entry : new String[]{"reload", "status"}) {
            if (entry.startsWith(typed)) {
                out.add(entry);
            }
        }
        return out;
    }
}
