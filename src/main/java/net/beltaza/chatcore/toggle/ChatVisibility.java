package net.beltaza.chatcore.toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Removes players who hid the chat from the recipient list at HIGH priority.
 */
final class ChatVisibility implements Listener {

    private final ToggleModule plugin;

    /** Warn once, not every message, when a recipient list refuses edits. */
    private final AtomicBoolean warnedImmutable = new AtomicBoolean();

    ChatVisibility(ToggleModule plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH runs after the lock's LOWEST handler, and ignoreCancelled skips messages the lock
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings s = plugin.settings();
        if (!s.visibilityEnabled) return;

        Player sender = event.getPlayer();
        // Holders of this permission reach every recipient, including players who hid the chat.
        if (!s.alwaysVisiblePermission.isEmpty() && sender.hasPermission(s.alwaysVisiblePermission)) return;

        // Nobody hides anything and the default shows chat - nothing to remove.
        if (s.visibilityDefaultShown && plugin.store().hiddenRecords() == 0) return;

        UUID senderId = sender.getUniqueId();
        Set<Player> recipients = event.getRecipients();
        // The list is created only when someone needs removing, so the common case allocates
        // nothing.
        List<Player> hidden = null;
        // Removal waits until after the loop, so the recipient set is never changed while it is
        // being iterated.
        for (Player player : recipients) {
            UUID id = player.getUniqueId();
            // With showOwnMessages on, the sender is never removed from the recipients of their
            // own message.
            if (!(s.showOwnMessages && id.equals(senderId)) && !plugin.shows(player)) {
                if (hidden == null) hidden = new ArrayList<>(4);
                hidden.add(player);
            }
        }
        if (hidden == null) return;  // nobody to remove

        try {
            recipients.removeAll(hidden);
        } catch (UnsupportedOperationException e) {
            // Some chat plugins hand the event an immutable recipient collection. Keep
            // chat working - those players see the message anyway.
            if (warnedImmutable.compareAndSet(false, true)) {
                plugin.getLogger().warning("Another plugin supplies a chat recipient list that cannot be "
                        + "changed - players who hid the chat keep seeing it. "
                        + "Set visibility.enabled to false to stop trying.");
            }
            // Nothing is counted as missed here, because those players still received the message.
            return;
        }

        // Missed messages are noted only after a successful removal.
        if (s.countMissed) {
            for (Player player : hidden) plugin.noteMissed(player.getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Forget the count so it never outlives the player holding it.
        plugin.clearMissed(event.getPlayer().getUniqueId());
    }
}
