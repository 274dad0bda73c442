package net.beltaza.chatcore.msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.chatcore.lib.platform.Scheduler;
import net.beltaza.chatcore.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * All private-message player data - message toggle, social spy, mention toggle,
 * picked chat color and the ignore list - in the storage backend, plus a name
 * cache that turns player names back into UUIDs.
 * <p>
 * In memory the data is kept in concurrent structures; only changed records are
 * written, normally off the main thread. The ignore list stores each entry's
 * position as its value, so a listing shows the entries in the order they were
 * added.
 */
public final class MsgStore {

    private static final String NS_PREFS = "msgprefs";
    private static final String NS_IGNORES = "msgignores";

    private static final String F_NAME = "name";
    private static final String F_BLOCKED = "blocked";
    private static final String F_SPY = "spy";
    private static final String F_COLOR = "color";
    /** Absent means on - only "off" is stored. */
    private static final String F_MENTIONS = "mentions";

    private final MsgModule plugin;
    private final Storage storage;

    /** Last known name per uuid - needed to address an offline player. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    /**
     * Keys are lowercased names; the names map keeps the original spelling for display.
     */
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();

    private final Set<UUID> blocked = ConcurrentHashMap.newKeySet();
    private final Set<UUID> spying = ConcurrentHashMap.newKeySet();
    /** The mentions toggle - presence means "off", default is on. */
    private final Set<UUID> mentionsOff = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> colors = new ConcurrentHashMap<>();

    /** owner -> ignored ids in insertion order. */
    private final Map<UUID, Set<UUID>> ignores = new ConcurrentHashMap<>();
    /** Reference count per id, so "is anyone ignoring this player" stays O(1). */
    private final Map<UUID, Integer> ignoredByAnyone = new ConcurrentHashMap<>();

    /** What changed since the last save - only these rows get rewritten. */
    private final Set<UUID> dirtyPrefs = ConcurrentHashMap.newKeySet();
    private final Set<UUID> dirtyIgnores = ConcurrentHashMap.newKeySet();

    /**
     * One writer thread, so async saves hit the storage in the order they were submitted.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> new Thread(r, "SKChatCore-Msg-Save"));

    /**
     * If a write ever fails the next save rewrites everything: the dirty sets
     * were already cleared, so it must not be skipped just because nothing has
     * changed since.
     */
    private volatile boolean writeFailed;

    /** Whether spies get persisted - mirrors the spy-remember setting. */
    private volatile boolean persistSpies = true;

    private Scheduler.Task saveTask;

    public MsgStore(MsgModule plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // --- Name cache -------------------------------------------------------------------

    /** Records the current name of a player - lowercased for lookups. */
    public void rememberName(UUID id, String name) {
        String old = names.get(id);
        // An unchanged name writes nothing. The name must not be null.
        if (name.equals(old)) return;
        // The two-argument remove only drops the old key if it still points to this id, so another
        // player who now uses that name keeps the mapping.
        if (old != null) byName.remove(old.toLowerCase(Locale.ROOT), id);
        names.put(id, name);
        byName.put(name.toLowerCase(Locale.ROOT), id);
        dirtyPrefs.add(id);
    }

    /** The uuid behind a name, or null when the name is unknown. */
    public UUID byName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** The last recorded name, or the raw uuid for players never seen before. */
    public String nameOf(UUID id) {
        String name = names.get(id);
        return name == null || name.isEmpty() ? id.toString() : name;
    }

    // --- Toggle: denying incoming private messages -------------------------------------

    public boolean messagesBlocked(UUID id) {
        return blocked.contains(id);
    }

    public void setMessagesBlocked(UUID id, boolean on) {
        // add and remove report whether the set changed, so only a real change marks the record
        // dirty.
        if (on ? blocked.add(id) : blocked.remove(id)) dirtyPrefs.add(id);
    }

    // --- Toggle: @name chat mentions ---------------------------------------------------

    public boolean mentionsOff(UUID id) {
        return mentionsOff.contains(id);
    }

    public void setMentionsOff(UUID id, boolean off) {
        if (off ? mentionsOff.add(id) : mentionsOff.remove(id)) dirtyPrefs.add(id);
    }

    // --- Social spy --------------------------------------------------------------------

    public boolean spying(UUID id) {
        return spying.contains(id);
    }

    public void setSpying(UUID id, boolean on) {
        if (on ? spying.add(id) : spying.remove(id)) dirtyPrefs.add(id);
    }

    /**
     * Switches persisting of the spy state on or off. Turning it off drops the
     * stored flags on the next save - spying within this session is untouched,
     * the state just no longer comes back after a restart.
     */
    public void rememberSpies(boolean remember) {
        if (persistSpies == remember) return;
        persistSpies = remember;
        // Mark every current spy dirty so the cleanup (or re-add) reaches the storage.
        dirtyPrefs.addAll(spying);
    }

    // --- Color-Pick --------------------------------------------------------------------

    /** The picked chat color, or null for "default". */
    public String color(UUID id) {
        return colors.get(id);
    }

    /** {@code null} clears the pick again. */
    public void setColor(UUID id, String color) {
        // put and remove both return the previous value; setting "red" over "red" returns "red",
        // equals it, and marks nothing dirty.
        String old = color == null ? colors.remove(id) : colors.put(id, color);
        if (color == null ? old != null : !color.equals(old)) dirtyPrefs.add(id);
    }

    // --- Ignore list -------------------------------------------------------------------

    public boolean ignores(UUID owner, UUID target) {
        Set<UUID> set = ignores.get(owner);
        return set != null && set.contains(target);
    }

    /** True when some player ignores this one. */
    public boolean isIgnoredByAnyone(UUID target) {
        // Counts are removed at zero, so the presence of a key alone answers the question.
        return ignoredByAnyone.containsKey(target);
    }

    /** Size of the own ignore list. */
    public int ignoreCount(UUID owner) {
        Set<UUID> set = ignores.get(owner);
        return set == null ? 0 : set.size();
    }

    /** The ignored ids in the order they were added, as a snapshot. */
    public List<UUID> ignoreList(UUID owner) {
        Set<UUID> set = ignores.get(owner);
        return set == null ? List.of() : new ArrayList<>(set);
    }

    /** @return true when the entry was new */
    public boolean addIgnore(UUID owner, UUID target) {
        Set<UUID> current = ignores.get(owner);
        if (current != null && current.contains(target)) return false;

        // Copy-on-write: stored sets are unmodifiable and replaced as a whole, so a reader holding
        // an old set never sees it change.
        Set<UUID> next = new LinkedHashSet<>();
        if (current != null) next.addAll(current);
        next.add(target);
        ignores.put(owner, Collections.unmodifiableSet(next));

        ignoredByAnyone.merge(target, 1, Integer::sum);
        dirtyIgnores.add(owner);
        return true;
    }

    /** @return true when the entry existed */
    public boolean removeIgnore(UUID owner, UUID target) {
        Set<UUID> current = ignores.get(owner);
        if (current == null || !current.contains(target)) return false;

        Set<UUID> next = new LinkedHashSet<>(current);
        next.remove(target);
        // An emptied list is removed, so ignoreCount returns 0 and the next save deletes the row.
        if (next.isEmpty()) ignores.remove(owner);
        else ignores.put(owner, Collections.unmodifiableSet(next));

        // A count of 1 maps to null, which removes the key and keeps isIgnoredByAnyone accurate.
        ignoredByAnyone.computeIfPresent(target, (id, count) -> count <= 1 ? null : count - 1);
        dirtyIgnores.add(owner);
        return true;
    }

    // --- Backend-IO --------------------------------------------------------------------

    public void load() {
        // Migration runs first so the rows it writes are read by the readAll calls below.
        uebernehmeAlteDateien();

        int corrupt = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS_PREFS).entrySet()) {
            UUID id = parse(entry.getKey());
            if (id == null) { corrupt++; continue; }
            Map<String, String> data = entry.getValue();
            String name = data.get(F_NAME);
            if (name != null && !name.isEmpty()) {
                names.put(id, name);
                byName.put(name.toLowerCase(Locale.ROOT), id);
            }
            // parseBoolean returns false for null or any text other than "true", so a missing
            // field means off.
            if (Boolean.parseBoolean(data.get(F_BLOCKED))) blocked.add(id);
            if (Boolean.parseBoolean(data.get(F_SPY))) spying.add(id);
            String color = data.get(F_COLOR);
            if (color != null && !color.isEmpty()) colors.put(id, color);
            if ("off".equals(data.get(F_MENTIONS))) mentionsOff.add(id);
        }

        int total = 0;
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS_IGNORES).entrySet()) {
            UUID owner = parse(entry.getKey());
            if (owner == null) { corrupt++; continue; }

            // The stored value is the position - rebuild the set in exactly that order.
            List<Map.Entry<String, String>> ordered = new ArrayList<>(entry.getValue().entrySet());
            // Example: {b=1, a=0, c=x} sorts to a, b, c; the unparsable position goes last.
            ordered.sort(Comparator.comparingInt(e -> zahl(e.getValue())));

            Set<UUID> set = new LinkedHashSet<>();
            for (Map.Entry<String, String> item : ordered) {
                UUID target = parse(item.getKey());
                if (target == null) { corrupt++; continue; }
                set.add(target);
            }
            // Owners whose entries were all unreadable get no empty set, matching removeIgnore.
            if (set.isEmpty()) continue;

            ignores.put(owner, Collections.unmodifiableSet(set));
            for (UUID target : set) ignoredByAnyone.merge(target, 1, Integer::sum);
            total += set.size();
        }

        // The loaded state matches the storage, so nothing is pending and the first autosave
        // writes only new changes.
        dirtyPrefs.clear();
        dirtyIgnores.clear();
        plugin.getLogger().info("Loaded " + names.size() + " known players and " + total
                + " ignore entries for " + ignores.size() + " of them"
                + (corrupt > 0 ? " (" + corrupt + " unreadable entries skipped)" : "") + ".");
    }

    private static UUID parse(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /** Index for ordered ignore lists; broken entries go to the very end. */
    private static int zahl(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException | NullPointerException exception) {
            // List.sort is stable, so several broken entries keep the order the storage returned
            // them in.
            return Integer.MAX_VALUE;
        }
    }

    /** @param intervalSeconds values below the 30s floor are clamped up */
    public void startAutoSave(int intervalSeconds) {
        stopAutoSave();
        // Converted to ticks at 20 per second: 10 becomes 30s = 600 ticks, 60 stays 60s = 1200
        // ticks.
        long period = Math.max(30, intervalSeconds) * 20L;
        // Autosave is never forced and always runs on the writer thread.
        saveTask = Scheduler.timer(plugin.plugin(), () -> save(false, false), period, period);
    }

    public void stopAutoSave() {
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }
    }

    /**
     * Writes the changed records - all records when {@code force} is set or the
     * last write failed. {@code sync} writes on the calling thread, otherwise on
     * the writer thread.
     */
    public void save(boolean force, boolean sync) {
        // A failed write cleared its dirty sets - rewrite everything once more,
        // even when no change happened since.
        if (writeFailed) force = true;
        // Nothing changed and nothing failed - skip without touching the storage.
        if (!force && dirtyPrefs.isEmpty() && dirtyIgnores.isEmpty()) return;

        Map<String, Map<String, String>> prefs = new LinkedHashMap<>();
        List<String> prefRemovals = new ArrayList<>();
        Map<String, Map<String, String>> ignoreData = new LinkedHashMap<>();
        List<String> ignoreRemovals = new ArrayList<>();

        // A full save covers every id in any pool plus the dirty ids; a dirty id that is in no
        // pool anymore produces an empty record and so a delete.
        for (UUID id : alleBekannten(force, dirtyPrefs, names.keySet(), blocked, spying, colors.keySet(), mentionsOff)) {
            Map<String, String> data = new LinkedHashMap<>();
            String name = names.get(id);
            if (name != null && !name.isEmpty()) data.put(F_NAME, name);
            if (blocked.contains(id)) data.put(F_BLOCKED, "true");
            // Spy state is only stored when the spy-remember setting asks for it.
            if (persistSpies && spying.contains(id)) data.put(F_SPY, "true");
            String color = colors.get(id);
            if (color != null && !color.isEmpty()) data.put(F_COLOR, color);
            if (mentionsOff.contains(id)) data.put(F_MENTIONS, "off");

            // A record with no fields left is deleted instead of written empty, e.g. a spy whose
            // only flag is dropped with spy-remember off.
            if (data.isEmpty()) prefRemovals.add(id.toString());
            else prefs.put(id.toString(), data);
        }
        // Owners who emptied their list appear only in the dirty set, which is how their rows get
        // deleted.
        for (UUID owner : alleBekannten(force, dirtyIgnores, ignores.keySet())) {
            Set<UUID> set = ignores.get(owner);
            if (set == null || set.isEmpty()) {
                ignoreRemovals.add(owner.toString());
                continue;
            }
            Map<String, String> entries = new LinkedHashMap<>();
            int position = 0;
            // The set keeps insertion order - its iteration order IS the list order.
            for (UUID target : set) entries.put(target.toString(), String.valueOf(position++));
            ignoreData.put(owner.toString(), entries);
        }

        // Skips queueing a write task that would only flush.
        if (prefs.isEmpty() && prefRemovals.isEmpty() && ignoreData.isEmpty() && ignoreRemovals.isEmpty()) return;

        // The task only reads the maps and lists built above, not the live structures, so later
        // changes cannot leak into this write.
        Runnable write = () -> {
            try {
                prefs.forEach((key, data) -> storage.write(NS_PREFS, key, data));
                prefRemovals.forEach(key -> storage.delete(NS_PREFS, key));
                ignoreData.forEach((key, data) -> storage.write(NS_IGNORES, key, data));
                ignoreRemovals.forEach(key -> storage.delete(NS_IGNORES, key));
                storage.flush();
                writeFailed = false;
            } catch (RuntimeException exception) {
                // The next save then rewrites everything. Rows to delete are in no pool, so their
                // ids go back to the dirty sets.
                writeFailed = true;
                prefRemovals.forEach(key -> dirtyPrefs.add(UUID.fromString(key)));
                ignoreRemovals.forEach(key -> dirtyIgnores.add(UUID.fromString(key)));
                plugin.getLogger().log(Level.SEVERE, "Could not save the private message data - will retry on the next save", exception);
            }
        };
        // Synchronous writes are used on shutdown, where the writer thread is about to stop.
        if (sync) write.run();
        else writer.execute(write);
    }

    /** Which rows to rewrite: everything on a full save, otherwise only what changed. */
    @SafeVarargs
    private Set<UUID> alleBekannten(boolean force, Set<UUID> dirty, Set<UUID>... pools) {
        // Each id is taken out of the dirty set one by one, so a change marked
        // while this runs stays dirty for the next save.
        if (!force) {
            Set<UUID> result = new LinkedHashSet<>();
            // Iterating over a copy, and only keeping ids that this call actually removed.
            for (UUID id : new ArrayList<>(dirty)) {
                if (dirty.remove(id)) result.add(id);
            }
            return result;
        }
        Set<UUID> result = new LinkedHashSet<>();
        for (Set<UUID> pool : pools) result.addAll(pool);
        result.addAll(dirty);
        dirty.clear();
        return result;
    }

    public void shutdown() {
        stopAutoSave();
        // awaitTermination lets already queued writes finish first; the last save then runs on
        // this thread, so no older queued write can land after it.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the private message data did not finish within 10s.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        save(false, true);
        storage.close();
    }

    // --- Migration from the old data files -------------------------------------------

    /**
     * Takes over data/ignores.yml, data/toggles.yml and data/chat-colors.yml into
     * the storage backend. Every file is renamed afterwards; a file that stays
     * behind would be migrated again on the next start.
     */
    private void uebernehmeAlteDateien() {
        int moved = 0;

        File ignores = new File(plugin.getDataFolder(), "data/ignores.yml");
        if (ignores.isFile()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(ignores);
            for (String key : yaml.getKeys(false)) {
                // Keys and targets that are not UUIDs are skipped; positions count only valid
                // targets, so [valid, junk, valid] becomes 0 and 1.
                if (parse(key) == null) continue;
                Map<String, String> entries = new LinkedHashMap<>();
                int position = 0;
                for (String raw : yaml.getStringList(key)) {
                    if (parse(raw) != null) entries.put(raw, String.valueOf(position++));
                }
                if (!entries.isEmpty()) {
                    storage.write(NS_IGNORES, key, entries);
                    moved++;
                }
            }
            // The file is renamed even when none of its entries were usable.
            erledigt(ignores);
        }

        File toggles = new File(plugin.getDataFolder(), "data/toggles.yml");
        if (toggles.isFile()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(toggles);
            // The two sections together are one player per id.
            Map<String, Map<String, String>> records = new LinkedHashMap<>();
            for (String id : yaml.getStringList("messages-blocked")) {
                if (parse(id) != null) records.computeIfAbsent(id, key -> new LinkedHashMap<>()).put(F_BLOCKED, "true");
            }
            for (String id : yaml.getStringList("social-spy")) {
                if (parse(id) != null) records.computeIfAbsent(id, key -> new LinkedHashMap<>()).put(F_SPY, "true");
            }
            records.forEach((id, value) -> {
                // A record stored earlier lives in the same row - merge, never overwrite.
                Map<String, String> old = storage.read(NS_PREFS, id);
                old.putAll(value);
                storage.write(NS_PREFS, id, old);
            });
            // Counts players, not fields - a player both blocked and spying counts once.
            moved += records.size();
            erledigt(toggles);
        }

        File colors = new File(plugin.getDataFolder(), "data/chat-colors.yml");
        if (colors.isFile()) {
            ConfigurationSection picked = YamlConfiguration.loadConfiguration(colors).getConfigurationSection("picked");
            if (picked != null) {
                for (String id : picked.getKeys(false)) {
                    String color = picked.getString(id, "");
                    if (parse(id) == null || color == null || color.isEmpty()) continue;
                    Map<String, String> old = storage.read(NS_PREFS, id);
                    // Migrated colors are stored lowercased.
                    old.put(F_COLOR, color.toLowerCase(Locale.ROOT));
                    storage.write(NS_PREFS, id, old);
                    moved++;
                }
            }
            erledigt(colors);
        }

        // Flush only when a row was written; renames alone need no flush.
        if (moved > 0) {
            storage.flush();
            plugin.getLogger().info("Moved " + moved + " records out of the old data files into the storage backend.");
        }
    }

    private void erledigt(File file) {
        // The file stays in place as name.yml.migrated, so it no longer matches on the next start.
        if (!file.renameTo(new File(file.getParentFile(), file.getName() + ".migrated"))) {
            plugin.getLogger().warning(file.getName() + " konnte nicht umbenannt werden - "
                    + "der Umzug liefe beim naechsten Start noch einmal.");
        }
    }
}
