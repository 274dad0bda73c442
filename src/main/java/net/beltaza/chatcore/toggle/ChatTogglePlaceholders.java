/*
 * Answers placeholder requests for the chat switch by matching the lowercased key against
 * server-wide values first, taken from the module's lock state and the store's hidden count, and
 * only then against values that need the player, whose visibility comes from the store with the
 * configured default as fallback.
 */
package net.beltaza.chatcore.toggle;

import java.util.Locale;
import java.util.UUID;

import net.beltaza.chatcore.ChatModule;
import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.OfflinePlayer;

/** The placeholders of the chat switch. */
final class ChatTogglePlaceholders implements ChatModule.PlaceholderSource {

    private final ToggleModule plugin;

    ChatTogglePlaceholders(ToggleModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // The root locale makes "Global" and "GLOBAL" reach the same case whatever the server's
        // default locale is.
        String key = params.toLowerCase(Locale.ROOT);

        // Server-wide - these need no player.
        switch (key) {
            case "global":           return String.valueOf(plugin.chatOpen());
            case "locked":           return String.valueOf(!plugin.chatOpen());
            case "global_status":    return Text.chat(plugin.statusWord(plugin.chatOpen(), true));
            case "remaining":        return String.valueOf(plugin.remainingSeconds());
            case "remaining_text":   return plugin.remainingText();
            case "hiding":           return String.valueOf(plugin.store().hiddenRecords());
            default:                 break;
        }

        // Everything else is about a particular player.
        if (player == null) return "";
        UUID uuid = player.getUniqueId();
        // A player with no stored record takes visibility.shown-by-default, so a new player reads
        // as visible while that default is true.
        boolean shows = plugin.store().shown(uuid, plugin.settings().visibilityDefaultShown);

        // With a null player, any key that is not server-wide, known or not, has already returned
        // an empty string instead of reaching this switch.
        switch (key) {
            case "visible": return String.valueOf(shows);
            case "hidden":  return String.valueOf(!shows);
            case "status":  return Text.chat(plugin.statusWord(shows, false));
            case "missed":  return String.valueOf(plugin.missedCount(uuid));
            default:        return null;  // a placeholder we do not know
        }
    }
}
