package net.beltaza.chatcore.toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /chattoggle [on|off|status|reload]} - each player's own view of global chat. */
final class ToggleCommand implements CommandExecutor, TabCompleter {

    private final ToggleModule module;

    ToggleCommand(ToggleModule module) {
        this.module = module;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Reload also works from the console, so it stays above the player-only gate.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            if (!module.require(sender, module.settings().permReload)) return true;

            module.reload();
            module.tell(sender, "reloaded");
            return true;
        }

        if (!(sender instanceof Player player)) {
            module.tell(sender, "only-players");
            return true;
        }

        Settings settings = module.settings();
        if (!settings.visibilityEnabled) {
            module.tell(sender, "feature-disabled");
            return true;
        }
        if (!module.require(sender, settings.permUse)) return true;

        // Unstored players fall back to the configured default, so this is the state they actually
        // see.
        boolean showing = module.shows(player);

        // /chattoggle status - show, change nothing.
        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            module.tell(sender, "status", Map.of(
                    "status", module.statusWord(showing, false),
                    "global", module.statusWord(module.chatOpen(), true),
                    "missed", String.valueOf(module.missedCount(player.getUniqueId()))));
            return true;
        }

        // No argument flips the current state.
        Boolean explicit = onOff(args);
        // An unrecognised argument such as "maybe" also gives null here, so it flips the state
        // just like no argument.
        boolean target = explicit == null ? !showing : explicit;

        // Asking for the state we already have is a mistake worth naming - but only once
        // a preference has actually been stored.
        if (target == showing && module.store().hasRecord(player.getUniqueId())) {
            module.tell(sender, target ? "already-shown" : "already-hidden");
            return true;
        }

        module.setShows(player, target);

        if (target) {
            // The count has to be read before clearing, or the reply would always report 0.
            int missed = module.missedCount(player.getUniqueId());
            module.clearMissed(player.getUniqueId());

            // With countMissed off, the plain "shown" message is used even when messages were
            // missed.
            String key = (missed > 0 && settings.countMissed) ? "shown-missed" : "shown";
            module.tell(sender, key, Map.of("missed", String.valueOf(missed)));
            module.cue(player, "toggle-on");
        } else {
            // Hiding starts the missed count from a clean slate.
            module.clearMissed(player.getUniqueId());
            module.tell(sender, "hidden");
            module.cue(player, "toggle-off");
        }
        return true;
    }

    /** Reads on/off however a player phrases it; {@code null} for anything else. */
    static Boolean onOff(String[] args) {
        // No argument gives null, which the caller treats as a flip.
        if (args.length == 0) return null;
        // Locale.ROOT keeps "DISABLE" from lowercasing to a dotted-less i under a Turkish server
        // locale.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "show", "enable", "enabled" -> true;
            case "off", "false", "no", "hide", "disable", "disabled" -> false;
            default -> null;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only the first argument has options.
        if (args.length != 1) return List.of();

        List<String> out = new ArrayList<>(4);
        // An empty first argument matches every option, since every string starts with "".
        String typed = args[0].toLowerCase(Locale.ROOT);
        for (String option : new String[] {"on", "off", "status"}) {
            if (option.startsWith(typed)) out.add(option);
        }
        // Reload is offered only to senders who would pass the permission gate in onCommand.
        if ("reload".startsWith(typed) && module.has(sender, module.settings().permReload)) out.add("reload");
        return out;
    }
}
