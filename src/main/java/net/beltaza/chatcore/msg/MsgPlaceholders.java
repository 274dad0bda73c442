/*
 * Answers placeholder requests for a player from MsgModule's store, service and settings; the key
 * is lowercased with Locale.ROOT, and unknown keys return null.
 */
package net.beltaza.chatcore.msg;

import java.util.Locale;
import java.util.UUID;

import net.beltaza.chatcore.ChatModule;

import org.bukkit.OfflinePlayer;

/** Placeholder-Werte des Privat-Nachricht-Bereichs. */
final class MsgPlaceholders implements ChatModule.PlaceholderSource {

    private final MsgModule plugin;

    MsgPlaceholders(MsgModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A null player yields an empty string rather than the null used for unknown keys.
        if (player == null) return "";
        UUID id = player.getUniqueId();
        MsgStore store = plugin.store();
        switch (params.toLowerCase(Locale.ROOT)) {
            case "unread": return String.valueOf(plugin.service().unreadCount(id));
            case "last_partner": return plugin.service().lastPartnerName(id);
            // False while the ignore feature is off, even with stored entries; ignore_count still
            // gives the stored size.
            case "ignoring": return String.valueOf(plugin.settings().ignoreEnabled && store.ignoreCount(id) > 0);
            case "ignore_count": return String.valueOf(store.ignoreCount(id));
            // True whenever the toggle feature is off, so a blocked flag only counts while it is
            // enabled.
            case "messages": return String.valueOf(!plugin.settings().toggleEnabled || !store.messagesBlocked(id));
            case "spy": return String.valueOf(plugin.settings().spyEnabled && store.spying(id));
            case "mentions": return String.valueOf(plugin.settings().mentionsEnabled && !store.mentionsOff(id));
            default: return null;
        }
    }
}
