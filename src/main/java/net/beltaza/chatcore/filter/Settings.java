/*
 * Reads chat-filter.yml once into final fields, so a Settings object never changes after
 * construction; FilterModule builds a new one on start and on reload and swaps it whole. Each
 * value has a default, numbers are clamped to usable ranges, and second counts become
 * milliseconds. The ad and word filters are built from the same file, and exempt commands are
 * normalised once here rather than on every command.
 */
package net.beltaza.chatcore.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import net.beltaza.chatcore.lib.sound.Sounds;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Everything from chat-filter.yml the filter needs, read once per file state.
 */
final class Settings {

    final boolean repeatEnabled;
    final int repeatSimilarityPercent;
    final long repeatRememberMillis;
    final boolean repeatIgnoreCase;

    final boolean rateEnabled;
    final long rateChatMillis;
    final long rateCommandMillis;
    final List<String> rateExemptCommands;

    final boolean capsEnabled;
    final int capsMinLength;
    final int capsPercent;
    final boolean capsLowercase;

    final AdFilter ads;
    final WordFilter words;

    final boolean notifyEnabled;
    final int notifyAfter;
    final long notifyWindowMillis;
    final long notifyCooldownMillis;
    final boolean notifyIncludeMessage;
    final boolean notifyLogToConsole;

    final boolean clearEnabled;
    final int clearLines;
    final boolean clearAnnounce;
    final boolean clearKeepForStaff;

    final String permBypass;
    final String permNotify;
    final String permClear;

    final String statusActive;
    final String statusInactive;

    final Sounds sounds;

    Settings(YamlConfiguration file, Logger log) {
        repeatEnabled = file.getBoolean("repeat.enabled", true);
        // Clamped to 1..100, so 150 becomes 100 and 0 becomes 1.
        repeatSimilarityPercent = klemme(file.getInt("repeat.similarity-percent", 90), 1, 100);
        // A negative value becomes 0 before scaling, so 30 gives 30000 ms and -5 gives 0.
        repeatRememberMillis = Math.max(0, file.getLong("repeat.remember-seconds", 30)) * 1000L;
        repeatIgnoreCase = file.getBoolean("repeat.ignore-case", true);

        rateEnabled = file.getBoolean("rate.enabled", true);
        // Fractional seconds are allowed: 0.5 gives 500 ms.
        rateChatMillis = millis(file.getDouble("rate.chat-seconds", 2.0));
        rateCommandMillis = millis(file.getDouble("rate.command-seconds", 0.5));
        rateExemptCommands = normalise(file.getStringList("rate.exempt-commands"));

        capsEnabled = file.getBoolean("caps.enabled", true);
        // At least 1, so a configured 0 still has a positive minimum length.
        capsMinLength = Math.max(1, file.getInt("caps.min-length", 8));
        capsPercent = klemme(file.getInt("caps.percent", 70), 1, 100);
        capsLowercase = file.getBoolean("caps.lowercase", true);

        ads = new AdFilter(file, log);
        words = new WordFilter(file);

        notifyEnabled = file.getBoolean("notify.enabled", true);
        // At least one violation and at least one second of window, so 0 seconds still gives a
        // 1000 ms window for Violations.note.
        notifyAfter = Math.max(1, file.getInt("notify.after-violations", 3));
        notifyWindowMillis = Math.max(1, file.getLong("notify.within-seconds", 60)) * 1000L;
        notifyCooldownMillis = Math.max(0, file.getLong("notify.cooldown-seconds", 30)) * 1000L;
        notifyIncludeMessage = file.getBoolean("notify.include-message", true);
        notifyLogToConsole = file.getBoolean("notify.log-to-console", true);

        clearEnabled = file.getBoolean("clear.enabled", true);
        // Sizes the blank-line array built in wipe; 500 becomes 300 and 0 becomes 1.
        clearLines = klemme(file.getInt("clear.lines", 100), 1, 300);
        clearAnnounce = file.getBoolean("clear.announce", true);
        clearKeepForStaff = file.getBoolean("clear.keep-for-staff", false);

        // Null becomes empty; an empty permNotify turns off staff notices and staff exemption from
        // /chatclear.
        permBypass = trimmed(file.getString("permissions.bypass", "skchatcore.filter.bypass"));
        permNotify = trimmed(file.getString("permissions.notify", "skchatcore.filter.notify"));
        permClear = trimmed(file.getString("permissions.clear", "skchatcore.filter.clear"));

        // Unlike trimmed, only a missing key falls back; a value that is present is kept exactly
        // as written.
        statusActive = text(file, "status.active", "&aON");
        statusInactive = text(file, "status.inactive", "&cOFF");

        sounds = new Sounds(file.getConfigurationSection("sounds"));

        // words.enabled() is also false for an empty list, so an empty word list counts as off
        // here.
        if (!repeatEnabled && !rateEnabled && !capsEnabled && !ads.enabled() && !words.enabled()) {
            log.warning("Every check is switched off - this plugin now only provides /chatclear.");
        }
    }

    private static long millis(double seconds) {
        // Rounds to the nearest millisecond, so 2.0 gives 2000 and any value of zero or below
        // gives 0.
        return seconds <= 0 ? 0 : Math.round(seconds * 1000);
    }

    private static int klemme(int value, int least, int most) {
        return Math.max(least, Math.min(most, value));
    }

    private static String trimmed(String value) {
        return value == null ? "" : value.trim();
    }

    private static String text(YamlConfiguration file, String key, String fallback) {
        String value = file.getString(key);
        return value == null ? fallback : value;
    }

    /**
     * Each entry is reduced by CommandRate.bareName, blanks are dropped, the rest are lower-cased
     * with the root locale, and the result is an unmodifiable copy.
     */
    private static List<String> normalise(List<String> raw) {
        List<String> out = new ArrayList<>(raw.size());
        for (String entry : raw) {
            String bare = CommandRate.bareName(entry);
            if (!bare.isEmpty()) out.add(bare.toLowerCase(Locale.ROOT));
        }
        return List.copyOf(out);
    }
}
