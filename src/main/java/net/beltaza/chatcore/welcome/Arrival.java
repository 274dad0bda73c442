package net.beltaza.chatcore.welcome;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * The payload delivered to one joining player: a chat message, a console line, a
 * title, and a sound. Any of them may be empty for "say nothing". Built from the
 * configured section and the ranks the player holds.
 *
 * <p>Only the joining player's own ranks apply: the first rank that they pass,
 * else the top-level values.
 */
public record Arrival(
        String message,
        String console,
        boolean titleOn,
        String titleText,
        String titleSubtitle,
        int fadeIn,
        int stay,
        int fadeOut,
        int delayTicks,
        SoundCue sound) {

    /** Fires nothing. Returned when joins are disabled; shared, since arrivals are immutable. */
    private static final Arrival NOTHING =
            new Arrival("", "", false, "", "", 10, 40, 10, 0, SoundCue.silent());

    /** An arrival that fires nothing. */
    public static Arrival nothing() {
        return NOTHING;
    }

    /** True when there is a chat message to broadcast. */
    public boolean hasMessage() {
        return !message.isEmpty();
    }

    /** True when a title should be shown - enabled, and at least one line to show. */
    public boolean hasTitle() {
        return titleOn && (!titleText.isEmpty() || !titleSubtitle.isEmpty());
    }

    /**
     * Resolve one arrival. A {@code null} section, or one with {@code enabled}
     * turned off, yields {@link #nothing()}.
     *
     * @param player       the newcomer, whose permissions decide which rank applies;
     *                     may be {@code null}, in which case no rank applies
     * @param explicitOnly whether rank permissions answer only for set values
     * @param path         the config path, for sound warnings
     */
    public static Arrival load(ConfigurationSection section, Player player, boolean explicitOnly,
                               String path, Logger log) {
        // A missing `enabled` key counts as on, so only an explicit false disables the arrival.
        if (section == null || !section.getBoolean("enabled", true)) return nothing();

        String message = text(section.getString("message", ""));
        String console = text(section.getString("console", ""));
        ConfigurationSection titleSection = section.getConfigurationSection("title");
        // The title stays off unless its own section turns it on. A missing title section is
        // treated as off.
        boolean titleOn = titleSection != null && titleSection.getBoolean("enabled", false);
        String titleText = titleSection == null ? "" : text(titleSection.getString("text", ""));
        String titleSubtitle = titleSection == null ? "" : text(titleSection.getString("subtitle", ""));
        // Each timing is clamped: fade-in, fade-out and delay never drop below 0, and stay never
        // drops below 1. For example, `stay-ticks: -5` becomes 1.
        int fadeIn = titleSection == null ? 10 : Math.max(0, titleSection.getInt("fade-in-ticks", 10));
        int stay = titleSection == null ? 40 : Math.max(1, titleSection.getInt("stay-ticks", 40));
        int fadeOut = titleSection == null ? 10 : Math.max(0, titleSection.getInt("fade-out-ticks", 10));
        int delay = titleSection == null ? 0 : Math.max(0, titleSection.getInt("delay-ticks", 0));
        SoundCue sound = SoundCue.from(section.getConfigurationSection("sound"), path + ".sound", log);

        // Ranks are tried in list order, and the first one the player passes wins, so list order
        // is priority.
        Map<?, ?> rank = firstMatching(section.getMapList("ranks"), player, explicitOnly);
        if (rank != null) {
            message = pick(rank, "message", message);
            console = pick(rank, "console", console);
            String titleOverride = pick(rank, "title", null);
            String subtitleOverride = pick(rank, "subtitle", null);
            // If a rank sets either line, the title turns on even when the section left it off.
            // Fade, stay and delay still come from the section.
            if (titleOverride != null || subtitleOverride != null) {
                titleOn = true;
                titleText = titleOverride == null ? titleText : text(titleOverride);
                titleSubtitle = subtitleOverride == null ? titleSubtitle : text(subtitleOverride);
            }
            String soundOverride = pick(rank, "sound", null);
            if (soundOverride != null) {
                // The section's volume and pitch are kept. Only the key changes and is
                // revalidated.
                sound = sound.renamed(soundOverride, path + ".ranks.sound", log);
            }
        }

        return new Arrival(message, console, titleOn, titleText, titleSubtitle,
                fadeIn, stay, fadeOut, delay, sound);
    }

    /** The first rank the player passes, or {@code null} when none does. */
    private static Map<?, ?> firstMatching(List<Map<?, ?>> ranks, Player player, boolean explicitOnly) {
        if (player == null || ranks == null) return null;
        for (Map<?, ?> rank : ranks) {
            if (rank == null) continue;
            // A rank with no `permission` key gets an empty node and never matches.
            String node = pick(rank, "permission", "");
            if (node != null && !node.isEmpty() && Perms.has(player, node, explicitOnly)) {
                return rank;
            }
        }
        return null;
    }

    /** One field of a rank map - {@code fallback} when it is not set. */
    private static String pick(Map<?, ?> rank, String key, String fallback) {
        Object value = rank.get(key);
        // Values that are not strings are stringified, so a YAML `5` becomes "5".
        return value == null ? fallback : String.valueOf(value);
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
