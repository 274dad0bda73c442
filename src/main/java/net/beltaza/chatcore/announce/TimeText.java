package net.beltaza.chatcore.announce;

import java.util.HashMap;
import java.util.Map;

import net.beltaza.chatcore.lib.text.Text;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Formats durations with the templates of a {@code time-format:} section:
 * one for hours, one for minutes, one for seconds and one for no value.
 */
public final class TimeText {

    private final String hours;
    private final String minutes;
    private final String seconds;
    private final String none;

    /**
     * A {@code null}-tolerant constructor: a missing section uses the built-in
     * defaults.
     */
    public TimeText(ConfigurationSection section) {
        this.hours = read(section, "hours", "%h%h %m%m");
        this.minutes = read(section, "minutes", "%m%m %s%s");
        this.seconds = read(section, "seconds", "%s%s");
        this.none = read(section, "none", "-");
    }

    private static String read(ConfigurationSection section, String key, String fallback) {
        return section == null ? fallback : section.getString(key, fallback);
    }

    /**
     * Renders a number of seconds; a negative count comes back as {@link #none()}.
     */
    public String format(long totalSeconds) {
        // Only negatives are "none"; zero is formatted with the seconds template.
        if (totalSeconds < 0) return none;
        // 3725 gives h=1, m=2, s=5, with padded forms "01", "02" and "05". Hours are not capped at
        // 24.
        long h = totalSeconds / 3600;
        long m = (totalSeconds % 3600) / 60;
        long s = totalSeconds % 60;
        // Picks the template of the largest non-zero unit.
        String shape = h > 0 ? hours : m > 0 ? minutes : seconds;

        Map<String, String> slots = new HashMap<>(8);
        slots.put("h", String.valueOf(h));
        slots.put("m", String.valueOf(m));
        slots.put("s", String.valueOf(s));
        slots.put("hh", pad(h));
        slots.put("mm", pad(m));
        slots.put("ss", pad(s));
        return Text.apply(shape, slots);
    }

    /** The text used when there is no value. */
    public String none() {
        return none;
    }

    private static String pad(long value) {
        // Pads to two digits only; 100 stays "100".
        return value < 10 ? "0" + value : String.valueOf(value);
    }
}
