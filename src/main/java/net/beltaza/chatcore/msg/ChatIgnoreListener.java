package net.beltaza.chatcore.msg;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/** Hides a player's public chat from the players who ignore them. */
final class ChatIgnoreListener implements Listener {

    private final MsgModule plugin;
    private final MsgStore store;

    ChatIgnoreListener(MsgModule plugin, MsgStore store) {
        this.plugin = plugin;
        this.store = store;
    }

    /** HIGH: after the chat filter and lock, before {@link ChatMentions} reads the recipients. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Settings s = plugin.settings();
        if (!s.ignoreEnabled || !s.ignoreAffectsChat) return;
        Player sender = event.getPlayer();
        UUID id = sender.getUniqueId();
        // Most chatters are ignored by nobody; that check is O(1), the recipient walk is not.
        if (!store.isIgnoredByAnyone(id)) return;
        if (!s.permBypassIgnore.isEmpty() && sender.hasPermission(s.permBypassIgnore)) return;
        event.getRecipients().removeIf(player -> store.ignores(player.getUniqueId(), id));
    }
}
