package net.beltaza.chatcore.toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Shuts the chat between plain players or opens it, optionally opening again by
 * itself after a given duration.
 */
final class GlobalCommand implements CommandExecutor, TabCompleter {

    /** Marks a duration argument that could not be parsed. */
    private static final long UNLESBAR = -1;

    private final ToggleModule plugin;

    GlobalCommand(ToggleModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Settings s = plugin.settings();
        if (!s.globalEnabled) {
            plugin.tell(sender, "feature-disabled");
            return true;
        }
        if (!plugin.require(sender, s.permGlobal)) return true;

        // Decide what to do: an explicit on/off, or a bare duration - which always
        // means "close for that long" - or neither, which flips the current state.
        boolean open = plugin.chatOpen();
        // A null result means the arguments carry no on/off keyword.
        Boolean keyword = ToggleCommand.onOff(args);
        boolean toggle = keyword == null;
        // Examples: a bare command flips the state, "5m" closes for 300 seconds, "off 5m" closes
        // for 300, and "on 5m" opens and drops the duration.
        boolean wantOpen = toggle ? !open : keyword;

        long seconds = 0;
        String durationArg = "";
        if (toggle && args.length > 0) {
            durationArg = args[0];
            // This first parse only tells a duration from another word; the value itself is parsed
            // again below.
            if (sekunden(durationArg) == UNLESBAR) {
                // A first word that is neither keyword nor duration is ignored, and the command
                // flips the state.
                durationArg = "";        // the first word is not a duration
            } else {
                wantOpen = false;        // a bare duration always means "close for that long"
            }
        } else if (args.length > 1) {
            // After a keyword, the duration is the second word; any later words are ignored.
            durationArg = args[1];
        }
        if (!durationArg.isEmpty()) {
            seconds = sekunden(durationArg);
            if (seconds == UNLESBAR) {
                plugin.tell(sender, "bad-duration", Map.of("input", durationArg));
                return true;
            }
            long max = s.globalMaxDurationSeconds;
            // A maximum of 0 means no limit. With the default of 86400, "2d" (172800 seconds) is
            // refused.
            if (max > 0 && seconds > max) {
                plugin.tell(sender, "duration-too-long", Map.of("max", plugin.duration(max)));
                return true;
            }
        }
        if (wantOpen) seconds = 0;  // a duration on "open" is ignored

        String by = sender instanceof Player p ? p.getName()
                : plugin.config().yaml().getString("console-name", "Console");
        // The console has no UUID and passes null.
        UUID byId = sender instanceof Player p ? p.getUniqueId() : null;

        // Asking for the current state changes nothing, except for a timed close.
        if (wantOpen == open) {
            // A repeated lock with a new duration re-targets the auto-reopen.
            if (!wantOpen && seconds > 0) {
                // A chat that is already shut gets its deadline replaced by the new duration.
                plugin.setChatOpen(false, seconds, by, byId);
                plugin.tell(sender, "closed-timed", Map.of("duration", plugin.duration(seconds)));
                if (sender instanceof Player p) plugin.cue(p, "chat-closed");
                return true;
            }
            plugin.tell(sender, wantOpen ? "already-open" : "already-closed");
            return true;
        }

        plugin.setChatOpen(wantOpen, seconds, by, byId);
        if (wantOpen) {
            plugin.tell(sender, "opened");
        } else {
            plugin.tell(sender, seconds > 0 ? "closed-timed" : "closed",
                    Map.of("duration", seconds > 0 ? plugin.duration(seconds) : ""));
        }
        if (sender instanceof Player p) plugin.cue(p, wantOpen ? "chat-opened" : "chat-closed");
        return true;
    }

    /**
     * Parses a duration argument into seconds.
     *
     * <p>Accepts a bare number ("90" - seconds) or numbers with a unit ("90s", "5m",
     * "2h", "1d", combinable: "1h30m"). Anything else, including a zero total, is
     * rejected instead of being guessed at.
     *
     * @param arg the raw argument
     * @return duration in seconds, or {@link #UNLESBAR} for a null, empty or unparseable string
     */
    static long sekunden(String arg) {
        // A null or empty argument returns UNLESBAR before any parsing starts.
        if (arg == null || arg.isEmpty()) return UNLESBAR;
        String s = arg.trim().toLowerCase(Locale.ROOT);
        long total = 0, part = 0;
        boolean hasDigit = false, hasUnit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                // A unit - allowed only directly after digits, once per group.
                if (!hasDigit) return UNLESBAR;
                long factor = switch (c) {
                    case 's' -> 1L;
                    case 'm' -> 60L;
                    case 'h' -> 3600L;
                    case 'd' -> 86400L;
                    default -> 0L;
                };
                if (factor == 0L) return UNLESBAR;
                // "1h30m" adds up to 1 × 3600 + 30 × 60 = 5400.
                total += part * factor;
                part = 0;
                hasDigit = false;
                hasUnit = true;
            } else {
                // part stays near 1e9 at most, so one group times the day factor stays near
                // 8.6e13, far inside a long.
                if (part > 100_000_000L) return UNLESBAR;   // keeps overflow impossible
                part = part * 10 + (c - '0');
                hasDigit = true;
            }
        }
        if (hasDigit) {
            // A trailing number is only valid as a plain count of seconds.
            if (hasUnit) return UNLESBAR;   // "1h30" - ambiguous, say "1h30m"
            // A plain number counts as seconds: "90" gives 90.
            total = part;
        }
        return total > 0 ? total : UNLESBAR;   // "0" is not a duration
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.has(sender, plugin.settings().permGlobal)) return List.of();
        List<String> out = new ArrayList<>(4);
        if (args.length == 1) {
            String given = args[0].toLowerCase(Locale.ROOT);
            // This is a prefix match, so an empty first argument offers both words.
            for (String word : new String[]{"on", "off"}) {
                if (word.startsWith(given)) out.add(word);
            }
        } else if (args.length == 2 && Boolean.FALSE.equals(ToggleCommand.onOff(args))) {
            for (String e : new String[]{"30s", "5m", "15m", "1h"}) {
                if (e.startsWith(args[1].toLowerCase(Locale.ROOT))) out.add(e);
            }
        }
        return out;
    }
}
