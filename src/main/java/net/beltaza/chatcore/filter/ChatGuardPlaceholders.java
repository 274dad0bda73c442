/*
 * Answers placeholder requests for the chat filter. The parameter is lowercased and first matched
 * against server-wide switches and counts read from the current settings. Only if none of those
 * match and a player is given is it matched against per-player values: the remaining chat pause,
 * the violation count in the notify window, and bypass permission. The pause values come from the
 * module, and the text forms come from the live config.
 */
package net.beltaza.chatcore.filter;

import java.util.Locale;
import java.util.UUID;

import net.beltaza.chatcore.ChatModule;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class ChatGuardPlaceholders implements ChatModule.PlaceholderSource {

    private final FilterModule plugin;

    ChatGuardPlaceholders(FilterModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        String name = params.toLowerCase(Locale.ROOT);

        // Serverweites zuerst:  kein Spieler noetig
        Settings settings = plugin.settings();
        switch (name) {
            case "check_repeat": return String.valueOf(settings.repeatEnabled);
            case "check_rate":   return String.valueOf(settings.rateEnabled);
            case "check_caps":   return String.valueOf(settings.capsEnabled);
            case "check_ads":    return String.valueOf(settings.ads.enabled());
            case "check_words":  return String.valueOf(settings.words.enabled());
            case "words":        return String.valueOf(settings.words.size());
            // Rounds milliseconds up to whole seconds, so 1500 ms gives (1500+999)/1000 = 2.
            // Unlike the listener's seconds helper there is no minimum of 1, so a pause of 0 reads
            // as 0.
            case "rate_seconds": return String.valueOf((settings.rateChatMillis + 999L) / 1000L);
            default:                      // spielerbezogene Platzhalter folgen unten
        }
        // Without a player, every name that is not server-wide gives an empty string, even an
        // unknown one.
        if (player == null) {
            return "";
        }
        UUID uuid = player.getUniqueId();
        switch (name) {
            case "pace":
                return String.valueOf((plugin.paceLeft(uuid) + 999L) / 1000L);
            case "pace_text": {
                long left = plugin.paceLeft(uuid);
                // Zero or a negative pause uses the no-pace text. Otherwise, for example, 2300 ms
                // is rounded up to 3 and put into the pace format.
                return left <= 0L ? ohnePause() : pauseText((left + 999L) / 1000L);
            }
            case "can_chat":
                return String.valueOf(plugin.paceLeft(uuid) <= 0L);
            case "violations":
                return String.valueOf(plugin.violations().counted(uuid, System.currentTimeMillis(),
                        settings.notifyWindowMillis));
            case "violations_left":
                // Clamped at zero: with notifyAfter 3 and 5 counted violations this gives 0, not
                // -2.
                return String.valueOf(Math.max(0, settings.notifyAfter
                        - plugin.violations().counted(uuid, System.currentTimeMillis(),
                                settings.notifyWindowMillis)));
            case "bypass":
                // A permission check needs an online Player, so an offline player gets an empty
                // string.
                Player online = player.isOnline() ? player.getPlayer() : null;
                return online == null
                        ? ""
                        : String.valueOf(!settings.permBypass.isEmpty()
                                && online.hasPermission(settings.permBypass));
            // An unknown name with a player gives null, not an empty string.
            default:
                return null;
        }
    }

    private String pauseText(long sekunden) {
        // The default template turns 3 seconds into "3s". The null check covers a config key
        // explicitly set to null.
        String tmpl = plugin.config().yaml().getString("placeholders.pace-format", "%seconds%s");
        return tmpl == null ? "" : tmpl.replace("%seconds%", String.valueOf(sekunden));
    }

    private String ohnePause() {
        String tmpl = plugin.config().yaml().getString("placeholders.no-pace", "");
        return tmpl == null ? "" : tmpl;
    }
}
