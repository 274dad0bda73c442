package net.beltaza.chatcore.toggle;

import java.util.Map;

import net.beltaza.chatcore.lib.platform.Scheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Blocks public chat while the global lock is shut.
 *
 * <p>LOWEST priority runs this before the other listeners, so a blocked message is
 * cancelled before anyone later in the chain handles it.
 */
final class ChatLock implements Listener {

    private final ToggleModule plugin;

    ChatLock(ToggleModule plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings s = plugin.settings();
        // Nothing is blocked unless the global feature is enabled and the lock is shut; an open
        // chat passes every message untouched.
        if (!s.globalEnabled || plugin.chatOpen()) return;

        Player player = event.getPlayer();
        // An empty bypass node means nobody bypasses, so hasPermission is never asked with an
        // empty name.
        if (!s.permBypass.isEmpty() && player.hasPermission(s.permBypass)) return;

        event.setCancelled(true);

        // Chat events may fire off the main thread, so the reply is scheduled on the player.
        Map<String, String> placeholders = Map.of("remaining", plugin.remainingText());
        // The placeholders are built before the hop, so the reply shows the time left at the
        // moment the message was blocked.
        Scheduler.atEntity(plugin.plugin(), player, () -> {
            // The player can leave before the scheduled task runs, and then no reply is sent.
            if (!player.isOnline()) return;
            // Name the remaining time when this lock will open again by itself.
            plugin.tell(player,
                    plugin.lockUntil() > 0 ? "chat-closed-timed" : "chat-closed", placeholders);
            plugin.cue(player, "deny");
        });
    }
}
