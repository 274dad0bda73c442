package net.beltaza.chatcore.welcome;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/**
 * The optional PlaceholderAPI bridge, kept in its own class so that
 * {@code me.clip.placeholderapi.PlaceholderAPI} is only loaded when this class is used.
 */
final class Papi {

    private Papi() {
    }

    /**
     * Expand the {@code %plugin_placeholder%} placeholders against {@code player}.
     */
    static String apply(Player player, String text) {
        // PlaceholderAPI must be present before this is called, or loading this class fails.
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
