/*
 * Answers placeholder requests for the welcome module. Server-wide counters are tried first and
 * work with or without a player. Everything else depends on the player: store values or blanks,
 * and the greeting window found through the module's openFor.
 */
package net.beltaza.chatcore.welcome;

import java.util.Locale;

import net.beltaza.chatcore.ChatModule;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * The welcome module's placeholders: server-wide counters, and per-player
 * values from the store and the open greetings.
 */
public final class WelcomePlaceholders implements ChatModule.PlaceholderSource {

    private final WelcomeModule plugin;

    public WelcomePlaceholders(WelcomeModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Keys are lower-cased with Locale.ROOT, so "TOTAL" and "total" match the same case. An
        // unrecognised key falls through to the player-dependent switches below.
        switch (params.toLowerCase(Locale.ROOT)) {
            case "total_joins", "total" -> { return String.valueOf(plugin.store().totalJoins()); }
            case "registered", "registered_players" -> { return String.valueOf(plugin.store().registered()); }
            case "online", "online_players" -> { return String.valueOf(Bukkit.getOnlinePlayers().size()); }
            case "max", "max_players" -> { return String.valueOf(Bukkit.getMaxPlayers()); }
            case "record" -> { return String.valueOf(plugin.store().record()); }
            case "record_at" -> { return plugin.when(plugin.store().recordAt()); }
            default -> { }
        }

        // Without a player the per-player values are empty and the greeting
        // values come from the newest open window.
        if (player == null) {
            return switch (params.toLowerCase(Locale.ROOT)) {
                case "greeting" -> greetingName();
                case "greeting_seconds" -> greetingSeconds();
                // Per-player keys are known here but answer blank, not null, so a line without a
                // player still renders them as nothing.
                case "number", "joins", "first", "last", "hidden", "silent", "welcomed" -> "";
                // Null marks a key this source does not recognise, as opposed to a known key with
                // an empty value.
                default -> null;
            };
        }

        WelcomeStore.Entry entry = plugin.store().get(player.getUniqueId());
        // The key is lower-cased again here, as at each switch, so the three switches agree on
        // spelling.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "number" -> String.valueOf(entry.number());
            case "joins" -> String.valueOf(entry.joins());
            case "first" -> plugin.when(entry.first());
            case "last" -> plugin.when(entry.last());
            case "hidden" -> String.valueOf(entry.hidden());
            case "silent" -> String.valueOf(entry.silent());
            case "welcomed" -> String.valueOf(entry.welcomed());
            case "greeting" -> {
                // The newest window the asking player can still greet.
                Greeting g = plugin.openFor(player.getUniqueId());
                yield g == null ? "" : g.name();
            }
            case "greeting_seconds" -> {
                Greeting g = plugin.openFor(player.getUniqueId());
                // Answers "0" rather than "" when there is no window, the same as greetingSeconds
                // for the no-player case.
                yield g == null ? "0" : String.valueOf(g.secondsLeft());
            }
            default -> null;
        };
    }

    /** The newcomer of the newest open greeting, or "". */
    private String greetingName() {
        // Passing null means no window's newcomer equals the asker, so no window is skipped as the
        // asker's own.
        Greeting g = plugin.openFor(null);
        return g == null ? "" : g.name();
    }

    private String greetingSeconds() {
        Greeting g = plugin.openFor(null);
        return g == null ? "0" : String.valueOf(g.secondsLeft());
    }
}
