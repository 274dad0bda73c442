/*
 * Answers placeholder requests about the announcement schedule from a lower-cased identifier.
 * Whole names are matched first, describing the soonest group or totals, then aspect_group pairs
 * are matched for one group. The player argument is never read, so every player gets the same
 * answer. When no group is soonest, time and seconds requests use -1 and the group request uses
 * the time formatter's none text.
 */
package net.beltaza.chatcore.announce;

import java.util.Locale;

import net.beltaza.chatcore.ChatModule;

import org.bukkit.OfflinePlayer;

/**
 * Placeholders for the broadcast schedule: the soonest group, counts, and
 * per-group values.
 *
 * <p>Unknown identifiers return {@code null}.
 */
public final class BroadcastPlaceholders implements ChatModule.PlaceholderSource {

    private final AnnounceModule plugin;

    public BroadcastPlaceholders(AnnounceModule plugin) {
        this.plugin = plugin;
    }

    @Override
    public String onRequest(OfflinePlayer player, String request) {
        String param = request.toLowerCase(Locale.ROOT);
        AnnounceGroup soonest = plugin.soonest();

        switch (param) {
            case "next", "time" -> {
                // -1 stands in for "no group"; how it is displayed is left to the time formatter.
                return plugin.timeText().format(soonest == null ? -1 : soonest.secondsUntilNextRun());
            }
            case "next_seconds", "seconds" -> {
                return String.valueOf(soonest == null ? -1 : soonest.secondsUntilNextRun());
            }
            case "group" -> { return soonest == null ? plugin.timeText().none() : soonest.id(); }
            case "groups" -> { return String.valueOf(plugin.groups().size()); }
            // Counts groups flagged running, but only while the master switch is on.
            case "running" -> { return String.valueOf(runningGroups()); }
            case "count" -> { return String.valueOf(plugin.allAnnouncements().size()); }
            default -> {
                // {aspect}_{group}, e.g. next_nl, running_nl, count_all.
                int separator = param.lastIndexOf('_');
                // No underscore at all, or one only at the start, is not a valid pair.
                if (separator <= 0) return null;
                AnnounceGroup group = plugin.group(param.substring(separator + 1));
                if (group == null) return null;
                return switch (param.substring(0, separator)) {
                    case "next", "time" -> plugin.timeText().format(group.secondsUntilNextRun());
                    case "next_seconds", "seconds" -> String.valueOf(group.secondsUntilNextRun());
                    case "count" -> String.valueOf(group.entries().size());
                    case "paused" -> String.valueOf(group.paused());
                    case "running" -> String.valueOf(group.running() && plugin.masterEnabled());
                    case "interval" -> String.valueOf(group.intervalMinutes());
                    default -> null;
                };
            }
        }
    }

    private int runningGroups() {
        // With the master switch off the count is zero even if groups are flagged running,
        // matching the running_{group} aspect.
        if (!plugin.masterEnabled()) return 0;
        int count = 0;
        for (AnnounceGroup group : plugin.groups()) if (group.running()) count++;
        return count;
    }
}
