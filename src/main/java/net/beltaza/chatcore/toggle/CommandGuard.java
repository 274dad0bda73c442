package net.beltaza.chatcore.toggle;

import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * Blocks configured chat-wrapping commands while the global lock is shut.
 */
final class CommandGuard implements Listener {

    private final ToggleModule plugin;

    CommandGuard(ToggleModule plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST cancels a blocked command before later handlers act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Settings s = plugin.settings();
        // Each check is cheap: feature off, lock open, nothing configured.
        if (!s.guardEnabled || !s.globalEnabled || plugin.chatOpen() || s.guardCommands.isEmpty()) return;

        Player player = event.getPlayer();
        if (!s.permBypass.isEmpty() && player.hasPermission(s.permBypass)) return;

        String name = bareName(event.getMessage());
        // Settings stores the configured names lower-cased, so "/PChat hi" matches "pchat".
        if (name.isEmpty() || !s.guardCommands.contains(name.toLowerCase(Locale.ROOT))) return;

        event.setCancelled(true);
        // The reply names the command as typed, with its case kept.
        plugin.tell(player, "command-blocked",
                Map.of("command", name, "remaining", plugin.remainingText()));
        plugin.cue(player, "deny");
    }

    /**
     * The command name: without a leading slash, without arguments, without a
     * {@code plugin:} namespace. {@code /pchat Hello} and {@code /eco:pchat all hi}
     * both reduce to {@code pchat}.
     */
    static String bareName(String raw) {
        // A null message yields "", which never matches a configured name.
        if (raw == null) return "";
        String s = raw.trim();
        if (s.startsWith("/")) s = s.substring(1);
        int space = s.indexOf(' ');
        if (space >= 0) s = s.substring(0, space);
        int colon = s.indexOf(':');
        // Only the text up to the first colon is cut away: "a:b:c" reduces to "b:c".
        if (colon >= 0) s = s.substring(colon + 1);
        return s.trim();
    }
}
