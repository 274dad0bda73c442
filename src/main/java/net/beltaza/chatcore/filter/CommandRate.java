/*
 * Throttles player commands. For a player without bypass permission, each command not on the
 * exempt list stores its time. Another command within rateCommandMillis is cancelled with a wait
 * message and a deny cue. Timestamps are kept per UUID in a concurrent map and dropped when the
 * player quits.
 */
package net.beltaza.chatcore.filter;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class CommandRate implements Listener {

    private final FilterModule plugin;
    private final Map<UUID, Long> letzte = new ConcurrentHashMap<>();

    CommandRate(FilterModule plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Settings settings = plugin.settings();
        if (!settings.rateEnabled || settings.rateCommandMillis <= 0) {
            return;
        }
        Player player = event.getPlayer();
        if (!settings.permBypass.isEmpty() && player.hasPermission(settings.permBypass)) {
            return;
        }
        // Nicht der Rohtext entscheidet, sondern der Befehl dahinter
        String label = bareName(event.getMessage()).toLowerCase(Locale.ROOT);
        // A message such as "/" yields an empty name and is never throttled.
        if (label.isEmpty() || settings.rateExemptCommands.contains(label)) {
            return;
        }
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long previous = letzte.get(uuid);
        if (previous != null) {
            // With rateCommandMillis 2000, a previous command at 10000 and now at 11200, left is
            // 800 and is shown as 1 second.
            long left = previous + settings.rateCommandMillis - now;
            if (left > 0) {
                event.setCancelled(true);
                plugin.tell(player, "rate-command", Map.of(
                        "seconds", ChatGuardListener.sekunden(left),
                        "command", label));
                plugin.cue(player, "deny");
                return;
            }
        }
        // Only allowed commands reach this line, so blocked attempts never extend the wait.
        letzte.put(uuid, now);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        letzte.remove(event.getPlayer().getUniqueId());
    }

    /** Befehlsname ohne Schraegstrich, Argumente und Namensraum ("/plugin:befehl x" wird "befehl"). */
    static String bareName(String message) {
        if (message == null) {
            return "";
        }
        String name = message.trim();
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        int space = name.indexOf(' ');
        if (space >= 0) {
            name = name.substring(0, space);
        }
        int colon = name.indexOf(':');
        if (colon >= 0) {
            // Only the text after the first colon is kept: "a:b:c" becomes "b:c".
            name = name.substring(colon + 1);
        }
        return name.trim();
    }
}
