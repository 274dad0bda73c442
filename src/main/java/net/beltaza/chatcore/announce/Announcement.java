/*
 * Builds a read-only snapshot of one announcement from a Cascade of configuration layers. The
 * private constructor reads every setting once and clamps numbers into usable ranges. The static
 * load method is the only way to create one. Callers then read values through plain accessors and
 * can ask empty() whether anything would be delivered at all. An unknown boss bar colour or style
 * is logged against the given config path and replaced by BLUE or SOLID, so a bad entry never
 * stops the load.
 */
package net.beltaza.chatcore.announce;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

/**
 * One resolved announcement: a message, an action bar, a title, a boss bar,
 * or any combination of those.
 *
 * <p>Every value is read through a {@link Cascade}, so a setting missing on
 * the announcement itself is taken from the next, less specific layer.
 */
public final class Announcement {

    private final String id;

    // Chat. A message may be several lines or a single clickable hover line.
    private final List<String> lines;
    /**
     * Read from the command.* keys. Each is an empty string when no layer sets it, never null,
     * because the cascade falls back to "".
     */
    private final String label;
    private final String run;
    private final String url;
    private final String hover;

    // Action bar - one line under the hotbar.
    private final String actionBar;

    // Title - the big text plus a smaller second line.
    private final String titleText;
    private final String titleSubtitle;
    /**
     * Title timings in ticks, clamped in the constructor so none is negative and stay is at least
     * one tick.
     */
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    // Boss bar.
    private final String bossText;
    /**
     * Never null: an unrecognised name in the config falls back to BLUE or SOLID.
     */
    private final BarColor bossColor;
    private final BarStyle bossStyle;
    private final double bossProgress;
    /** Ticks the countdown lasts, derived from {@code bossbar.seconds}. */
    private final int bossTicks;

    // Delivery channels.
    private final boolean chatOn;
    private final boolean actionBarOn;
    private final boolean titleOn;
    private final boolean bossBarOn;

    private final SoundCue sound;

    /** Trimmed, lower-cased world names from {@code worlds}; blank entries are skipped. */
    private final Set<String> worlds;
    /**
     * Both permission strings are trimmed, so a whitespace-only setting ends up as an empty
     * string.
     */
    private final String permission;
    private final String mutePermission;
    private final int padding;

    /**
     * The logger and path are used only for warnings. Path is the config location put in front of
     * each warning and of the sound section's own path.
     */
    private Announcement(String id, Cascade settings, Logger logger, String path) {
        this.id = id;

        List<String> chat = settings.strings("lines");
        // An empty result becomes the shared List.of(). Otherwise List.copyOf gives an
        // unmodifiable copy, so the list the cascade returned cannot change this object later.
        this.lines = chat.isEmpty() ? List.of() : List.copyOf(chat);
        this.label = settings.string("command.label", "");
        this.run = settings.string("command.run", "");
        this.url = settings.string("command.url", "");
        this.hover = settings.string("command.hover", "");

        this.actionBar = settings.string("actionbar", "");

        this.titleText = settings.string("title.text", "");
        this.titleSubtitle = settings.string("title.subtitle", "");
        // Fades may be zero but stay is at least 1 tick. For example, a configured stay of -5
        // becomes 1 and a fade-in of -5 becomes 0.
        this.fadeIn = Math.max(0, settings.integer("title.fade-in-ticks", 10));
        this.stay = Math.max(1, settings.integer("title.stay-ticks", 60));
        this.fadeOut = Math.max(0, settings.integer("title.fade-out-ticks", 10));

        this.bossText = settings.string("bossbar.text", "");
        this.bossColor = colour(settings.string("bossbar.color", "BLUE"), logger, path);
        this.bossStyle = style(settings.string("bossbar.style", "SOLID"), logger, path);
        // Progress is clamped into 0.0 to 1.0, so 1.7 becomes 1.0 and -0.2 becomes 0.0.
        this.bossProgress = Math.min(1.0, Math.max(0.0, settings.number("bossbar.progress", 1.0)));
        // Seconds become ticks at 20 per second, truncated, with a floor of 20 ticks. For example,
        // 8.0 gives 160, 2.55 gives 51, and 0.3 gives 6, which is raised to 20.
        this.bossTicks = Math.max(20, (int) (settings.number("bossbar.seconds", 8.0) * 20.0));

        // Only chat defaults to on; the other channels must be switched on at some layer.
        this.chatOn = settings.bool("channels.chat", true);
        this.actionBarOn = settings.bool("channels.actionbar", false);
        this.titleOn = settings.bool("channels.title", false);
        this.bossBarOn = settings.bool("channels.bossbar", false);

        // The sound section comes whole from the most specific layer that has one; its keys are
        // not merged across layers.
        this.sound = SoundCue.from(settings.section("sound"), path + ".sound", logger);

        // The LinkedHashSet drops duplicates that only appear after normalising, so "World " and
        // "world" are stored once, as "world".
        Set<String> filter = new LinkedHashSet<>();
        for (String world : settings.strings("worlds")) {
            if (world != null && !world.isBlank()) {
                filter.add(world.trim().toLowerCase(Locale.ROOT));
            }
        }
        this.worlds = Set.copyOf(filter);

        this.permission = settings.string("permission", "").trim();
        this.mutePermission = settings.string("mute-permission", "").trim();
        // Padding defaults to 1; a negative value becomes 0.
        this.padding = Math.max(0, settings.integer("padding", 1));
    }

    /** Loads from a resolved cascade. */
    public static Announcement load(String id, Cascade settings, Logger logger, String path) {
        return new Announcement(id, settings, logger, path);
    }

    /**
     * True when no enabled channel has anything to show and the sound is silent.
     */
    public boolean empty() {
        // A label alone is enough for chat to count as having text, even with no lines.
        boolean chatHasText = chatOn && (!lines.isEmpty() || !label.isEmpty());
        boolean barHasText = actionBarOn && !actionBar.isEmpty();
        boolean titleHasText = titleOn && (!titleText.isEmpty() || !titleSubtitle.isEmpty());
        boolean bossHasText = bossBarOn && !bossText.isEmpty();
        // Text on a disabled channel does not count. With chat off and lines set, the result is
        // still true if the sound is silent.
        return !chatHasText && !barHasText && !titleHasText && !bossHasText && sound.silentCue();
    }

    private static BarColor colour(String value, Logger logger, String path) {
        try {
            // Matching ignores case and surrounding spaces, so " pink " gives PINK. The exception
            // valueOf throws for an unknown name is caught as a RuntimeException.
            return BarColor.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ex) {
            logger.warning(path + ".bossbar.color: '" + value
                    + "' is not a boss bar colour - using BLUE. Valid: PINK BLUE RED "
                    + "GREEN YELLOW PURPLE WHITE.");
            return BarColor.BLUE;
        }
    }

    /**
     * Works the same way as colour, for BarStyle. For example, "segmented_10" gives SEGMENTED_10.
     */
    private static BarStyle style(String value, Logger logger, String path) {
        try {
            return BarStyle.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (RuntimeException ex) {
            logger.warning(path + ".bossbar.style: '" + value
                    + "' is not a boss bar style - using SOLID. Valid: SOLID "
                    + "SEGMENTED_6 SEGMENTED_10 SEGMENTED_12 SEGMENTED_20.");
            return BarStyle.SOLID;
        }
    }

    public String id() { return id; }
    public List<String> lines() { return lines; }
    public String label() { return label; }
    public String run() { return run; }
    public String url() { return url; }
    public String hover() { return hover; }
    public String actionBar() { return actionBar; }
    public String titleText() { return titleText; }
    public String titleSubtitle() { return titleSubtitle; }
    public int fadeIn() { return fadeIn; }
    public int stay() { return stay; }
    public int fadeOut() { return fadeOut; }
    public String bossText() { return bossText; }
    public BarColor bossColor() { return bossColor; }
    public BarStyle bossStyle() { return bossStyle; }
    public double bossProgress() { return bossProgress; }
    public int bossTicks() { return bossTicks; }
    public boolean chatOn() { return chatOn; }
    public boolean actionBarOn() { return actionBarOn; }
    public boolean titleOn() { return titleOn; }
    public boolean bossBarOn() { return bossBarOn; }
    public SoundCue sound() { return sound; }
    public Set<String> worlds() { return worlds; }
    public String permission() { return permission; }
    public String mutePermission() { return mutePermission; }
    public int padding() { return padding; }
}
