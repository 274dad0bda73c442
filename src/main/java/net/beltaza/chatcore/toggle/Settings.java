/*
 * Reads the YAML configuration once into final fields that the listeners and commands consult
 * through the module's settings. Every key has a fallback, so an absent key yields its default
 * rather than null. Permission nodes are trimmed, status and unit texts are kept as written, and
 * guard commands are reduced to the same bare form CommandGuard compares against. The fields are
 * final, so a changed configuration takes a new instance.
 */
package net.beltaza.chatcore.toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.chatcore.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Typed snapshot of the configuration.
 */
final class Settings {

    // --- Visibility ---
    final boolean visibilityEnabled;
    /**
     * Applies only to players without a stored record; when true and nobody hides chat,
     * ChatVisibility skips the recipient scan.
     */
    final boolean visibilityDefaultShown;
    /**
     * An empty value turns the exemption off, because ChatVisibility checks isEmpty before asking
     * hasPermission.
     */
    final String alwaysVisiblePermission;
    final boolean showOwnMessages;
    final boolean countMissed;

    // --- Global ---
    final boolean globalEnabled;
    final boolean globalRemember;
    final boolean globalAnnounce;
    final boolean globalLogToConsole;
    /**
     * Zero means no upper bound: GlobalCommand rejects a duration above this only when it is
     * positive.
     */
    final long globalMaxDurationSeconds;
    final boolean guardEnabled;
    /**
     * Lowercased bare command names in an unmodifiable list.
     */
    final List<String> guardCommands;

    // --- Permissions ---
    final String permUse, permGlobal, permBypass, permReload;

    // --- Statuses ---
    final String statusShown, statusHidden, statusOpen, statusLocked;
    final String unitHours, unitMinutes, unitSeconds;

    // --- Persistence + sounds ---
    final int saveIntervalSeconds;
    final Sounds sounds;

    Settings(YamlConfiguration c, Logger log) {
        visibilityEnabled = c.getBoolean("visibility.enabled", true);
        visibilityDefaultShown = c.getBoolean("visibility.shown-by-default", true);
        alwaysVisiblePermission = trimmed(c.getString("visibility.always-visible-permission",
                "skchatcore.chat.always-visible"));
        showOwnMessages = c.getBoolean("visibility.show-own-messages", true);
        countMissed = c.getBoolean("visibility.count-missed", true);

        globalEnabled = c.getBoolean("global.enabled", true);
        globalRemember = c.getBoolean("global.remember-across-restarts", true);
        globalAnnounce = c.getBoolean("global.announce", true);
        globalLogToConsole = c.getBoolean("global.log-to-console", true);
        // A negative configured value is clamped to 0, which switches the limit off instead of
        // rejecting every duration.
        globalMaxDurationSeconds = Math.max(0, c.getLong("global.max-duration-seconds", 86400));
        guardEnabled = c.getBoolean("command-guard.enabled", true);
        // getStringList gives an empty list for a missing key, and CommandGuard then returns
        // before inspecting any command.
        guardCommands = normalise(c.getStringList("command-guard.commands"));

        permUse = trimmed(c.getString("permissions.use", "skchatcore.chat.use"));
        permGlobal = trimmed(c.getString("permissions.global", "skchatcore.chat.global"));
        // Shared by ChatLock and CommandGuard; an empty value lets nobody past the lock.
        permBypass = trimmed(c.getString("permissions.bypass", "skchatcore.chat.bypass"));
        permReload = trimmed(c.getString("permissions.reload", "skchatcore.chat.reload"));

        // These texts are not trimmed, so leading or trailing spaces in the configured text
        // survive.
        statusShown = text(c, "status.shown", "&aON");
        statusHidden = text(c, "status.hidden", "&cOFF");
        statusOpen = text(c, "status.open", "&aOPEN");
        statusLocked = text(c, "status.locked", "&cCLOSED");
        unitHours = text(c, "time.hours", "h");
        unitMinutes = text(c, "time.minutes", "m");
        unitSeconds = text(c, "time.seconds", "s");

        saveIntervalSeconds = c.getInt("data.save-interval-seconds", 300);
        sounds = new Sounds(c.getConfigurationSection("sounds"));

        if (!visibilityEnabled && !globalEnabled) {
            log.warning("Both visibility.enabled and global.enabled are false - "
                    + "this plugin now does nothing at all.");
        }
    }

    /** A permission node with stray whitespace never equals anything a server asks for. */
    private static String trimmed(String value) {
        // A missing node becomes "", which every caller treats as "no permission configured".
        return value == null ? "" : value.trim();
    }

    private static String text(YamlConfiguration c, String path, String fallback) {
        // Without a default, getString returns null only for an absent key; a key set to an empty
        // string keeps the empty string.
        String v = c.getString(path);
        return v == null ? fallback : v;
    }

    /** Reduces the configured list to exactly what {@link CommandGuard#bareName} produces, so written aliases match player input. */
    private static List<String> normalise(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        for (String entry : raw) {
            // Example: "/eco:pchat" and "PChat args" both become pchat; an entry like "/" reduces
            // to nothing and is dropped.
            String name = CommandGuard.bareName(entry);
            if (!name.isEmpty()) out.add(name.toLowerCase(Locale.ROOT));
        }
        return List.copyOf(out);
    }
}
