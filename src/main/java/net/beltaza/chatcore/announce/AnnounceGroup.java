package net.beltaza.chatcore.announce;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * A named group of announcements with ONE interval. Sequential groups march through their
 * list one announcement per tick; random groups draw from the whole list but never the
 * same one twice in a row (with a single entry that is moot - it always repeats).
 */
public final class AnnounceGroup {

    private final String id;

    private final boolean enabled;

    private final double intervalMinutes;

    private final boolean random;

    private final boolean announceWhenEmpty;

    private final List<Announcement> entries;

    /** Sequential cursor - guarded by {@code this}. */
    private int cursor;

    /** Index of the last pick; {@code -1} until the first. */
    private int last = -1;

    private volatile boolean paused;

    /** Epoch millis of the next tick; {@code 0} before arming - the timer writes it. */
    private volatile long nextRun;

    private AnnounceGroup(String id, boolean enabled, double intervalMinutes, boolean random,
                          boolean announceWhenEmpty, List<Announcement> entries) {
        this.id = id;
        this.enabled = enabled;
        this.intervalMinutes = intervalMinutes;
        this.random = random;
        this.announceWhenEmpty = announceWhenEmpty;
        this.entries = entries;
    }

    /** Reads the {@code groups:} section - malformed entries warn and are skipped. */
    public static List<AnnounceGroup> load(ConfigurationSection groups, ConfigurationSection defaults,
                                           Logger log) {
        if (groups == null) {
            return List.of();
        }
        List<AnnounceGroup> out = new ArrayList<>();
        for (String key : groups.getKeys(false)) {
            ConfigurationSection gs = groups.getConfigurationSection(key);
            if (gs == null) {
                log.warning("groups." + key + " is not a section - skipped.");
                continue;
            }
            // group settings fall back to "defaults"
            Cascade groupCascade = new Cascade(gs, defaults);
            List<Announcement> entries = new ArrayList<>();
            ConfigurationSection list = gs.getConfigurationSection("list");
            if (list != null) {
                for (String aid : list.getKeys(false)) {
                    ConfigurationSection as = list.getConfigurationSection(aid);
                    if (as == null) {
                        log.warning("groups." + key + ".list." + aid + " is not a section - skipped.");
                        continue;
                    }
                    String where = "groups." + key + ".list." + aid;
                    Announcement a = Announcement.load(aid,
                            new Cascade(as, gs, defaults), log, where);
                    // an announcement with nothing to show would fire into the void - say so
                    if (a.empty()) {
                        log.warning(where + " has nothing to send on any enabled channel"
                                + " - left out of the rotation.");
                        continue;
                    }
                    entries.add(a);
                }
            }
            boolean enabled = groupCascade.bool("enabled", true);
            // An empty group is still added below, so it can be looked up by id; running() reports
            // it as not running.
            if (entries.isEmpty() && enabled) {
                log.warning("groups." + key + " lists no usable announcement"
                        + " - the group stays quiet.");
            }
            out.add(new AnnounceGroup(
                    key.toLowerCase(Locale.ROOT),
                    enabled,
                    // a flat 0 minutes would spin the ticker - never below a twentieth
                    Math.max(0.05, groupCascade.number("interval-minutes", 6.0)),
                    groupCascade.bool("random", false),
                    groupCascade.bool("announce-when-empty", false),
                    List.copyOf(entries)));
        }
        // The returned list and each group's entries are unmodifiable.
        return List.copyOf(out);
    }

    /** Next announcement for the rotation, or {@code null} when the group is empty. */
    public synchronized Announcement pick() {
        if (entries.isEmpty()) {
            return null;
        }
        if (entries.size() == 1) {
            return entries.get(last = 0);                // every draw re-picks the only one
        }
        int pickedIndex;
        if (random) {
            if (last < 0) {
                pickedIndex = ThreadLocalRandom.current().nextInt(entries.size());
            } else {
                // draw from all-but-last and slide past it - never the same one twice
                pickedIndex = ThreadLocalRandom.current().nextInt(entries.size() - 1);
                // Draw from size-1 slots and step over the last pick: with 4 entries and last 2, a
                // draw of 0, 1 or 2 maps to 0, 1 or 3, so every other entry stays equally likely.
                if (pickedIndex >= last) {
                    pickedIndex++;
                }
            }
        } else {
            // The cursor is kept below the size, so it never grows without bound; with 3 entries
            // it runs 0, 1, 2, 0.
            pickedIndex = cursor % entries.size();
            cursor = (cursor + 1) % entries.size();
        }
        last = pickedIndex;
        return entries.get(pickedIndex);
    }

    /**
     * Returns the first entry whose id matches ignoring case, or null when none does.
     */
    public Announcement byId(String aid) {
        for (Announcement a : entries) {
            if (a.id().equalsIgnoreCase(aid)) {
                return a;
            }
        }
        return null;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    /** Pause is runtime-only - a reload re-arms a paused group. */
    public boolean paused() {
        return paused;
    }

    public void paused(boolean paused) {
        this.paused = paused;
        if (paused) {
            // Clearing the stamp makes secondsUntilNextRun report -1 at once, even before the
            // module cancels the ticker.
            nextRun = 0;
        }
    }

    public boolean running() {
        return enabled && !paused && !entries.isEmpty();
    }

    public double intervalMinutes() {
        return intervalMinutes;
    }

    public boolean random() {
        return random;
    }

    public boolean announceWhenEmpty() {
        return announceWhenEmpty;
    }

    public List<Announcement> entries() {
        return entries;
    }

    public long nextRun() {
        return nextRun;
    }

    public void nextRun(long epochMillis) {
        nextRun = epochMillis;
    }

    /**
     * Seconds until the next tick; {@code -1} for groups that will not tick again (paused,
     * disabled, empty) or where nothing is armed.
     */
    public long secondsUntilNextRun() {
        // Read the volatile field once, so the check and the arithmetic see the same value.
        long next = nextRun;
        if (next <= 0 || !running()) {
            return -1;
        }
        // Adding 999 rounds up to whole seconds: 1500 ms left gives 2, and 1 ms gives 1. A stamp
        // already in the past clamps to 0.
        return Math.max(0, (next - System.currentTimeMillis() + 999) / 1000);
    }
}
