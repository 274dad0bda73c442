package net.beltaza.chatcore.announce;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * PlaceholderAPI bridge - the single place that references {@code me.clip}
 * types, so PlaceholderAPI classes are only loaded when this class is used.
 */
final class Papi {

    private Papi() {
    }

    /**
     * Expands the PlaceholderAPI placeholders in {@code text} for {@code player}.
     *
     * @param text the announcement text to expand
     */
    static String apply(Player player, String text) {
        // Callers must check that PlaceholderAPI is installed first; without it this line fails
        // with NoClassDefFoundError.
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
