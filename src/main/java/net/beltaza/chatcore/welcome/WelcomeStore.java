/*
 * Keeps each player's join history and the server-wide totals in memory. They are loaded once from
 * key-value storage and kept in step with it through queued writes. load fills the player map, the
 * lowercase name index, the owed-gift set and the four atomic counters, and seed may then raise
 * the known count on a first run. Joins, leaves and preference changes each build a fresh
 * immutable Entry from the previous one, replace it in memory and hand a snapshot of its fields to
 * the single writer thread. shutdown comes last: it drains the queue, re-writes failed player
 * rows, writes the totals again and closes the storage.
 */
package net.beltaza.chatcore.welcome;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.chatcore.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Everything the plugin remembers about arrivals.
 *
 * Three namespaces in the shared storage: one row per player (`{@value #NS_PLAYERS}`),
 * one row for the server as a whole (`{@value #NS_SERVER}`) and one per owed gift
 * (`{@value #NS_OWED}`).
 *
 * The in-memory map answers every question - who has hidden the announcements, who is silent,
 * who is waiting for a gift - without reading from storage.
 * Writes are queued on a single background thread.
 */
public final class WelcomeStore {

    /**
     * Namespace and row-key names under which rows are stored; renaming one leaves rows already
     * written under the old name unread by load.
     */
    private static final String NS_PLAYERS = "welcome-players";
    private static final String NS_SERVER = "welcome-server";
    private static final String NS_OWED = "welcome-gifts-owed";
    private static final String SERVER_KEY = "totals";

    /**
     * Field names inside a player row; toFields writes them and load reads them back, so both
     * sides must use the same set.
     */
    private static final String NAME = "name";
    private static final String JOINS = "joins";
    private static final String NUMBER = "number";
    private static final String FIRST = "first";
    private static final String LAST = "last";
    private static final String GIFT = "gift";
    private static final String WELCOMED = "welcomed";
    private static final String HIDDEN = "hidden";
    private static final String SILENT = "silent";

    /**
     * Field names inside the single server row, written by serverFields and read back by load.
     */
    private static final String KNOWN = "known";
    private static final String TOTAL = "total";
    private static final String RECORD = "record";
    private static final String RECORD_AT = "record-at";

    /** What is known about one player. */
    public record Entry(String name, int joins, int number, long first, long last,
                        boolean gift, boolean welcomed, boolean hidden, boolean silent) {

        /**
         * A player counts as known once a first-join time exists, and joined sets it on the first
         * call; EMPTY, and rows whose first field is missing or unparsable, report false.
         */
        public boolean known() {
            return first > 0;
        }
    }

    /**
     * Returned by get for unseen players so callers never handle null; its zero first time makes
     * known() false.
     */
    private static final Entry EMPTY =
            new Entry("", 0, 0, 0L, 0L, false, false, false, false);

    private final Plugin plugin;
    private final Storage storage;

    /**
     * byName keys are lowercase names and entries are only ever added, so an old name stays mapped
     * after a rename, and a name used by two players resolves to whichever was remembered last.
     */
    private final Map<UUID, Entry> byPlayer = new ConcurrentHashMap<>();
    private final Map<String, UUID> byName = new ConcurrentHashMap<>();
    /**
     * Players whose first-join gift failed, owed at a later join. The gift mark alone cannot tell
     * them from players who joined before gifts were switched on.
     */
    private final Set<UUID> owed = ConcurrentHashMap.newKeySet();

    /**
     * Server totals held in memory; serverFields snapshots their current values for each write.
     */
    private final AtomicInteger known = new AtomicInteger();
    private final AtomicLong totalJoins = new AtomicLong();
    private final AtomicInteger record = new AtomicInteger();
    private final AtomicLong recordAt = new AtomicLong();

    /**
     * With a single thread, queued writes run in submission order, so a later snapshot of a row is
     * stored after an earlier one.
     */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(runnable ->
                    new Thread(runnable, "SKChatCore-Welcome-Save"));

    /**
     * Players whose latest write did not persist. Re-written once during shutdown so a
     * transient failure cannot permanently lose a join record.
     */
    private final Set<UUID> pendingRetry = ConcurrentHashMap.newKeySet();

    public WelcomeStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Reads everything from storage. */
    public void load() {
        // Clearing first lets a second load replace the player state rather than merge into it;
        // the owed set and counters are reset further down.
        byPlayer.clear();
        byName.clear();
        int unreadable = 0;

        for (Map.Entry<String, Map<String, String>> entry
                : storage.readAll(NS_PLAYERS).entrySet()) {

            UUID uuid;
            try {
                // Keys that are not UUIDs are counted and skipped instead of aborting the whole
                // load.
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException e) {
                unreadable++;
                continue;
            }

            Map<String, String> row = entry.getValue();
            // Missing or malformed numbers become 0 and missing flags become false; the int casts
            // keep only the low 32 bits of any stored value beyond the int range.
            Entry parsed = new Entry(
                    row.getOrDefault(NAME, ""),
                    (int) parseLongOrZero(row.get(JOINS)),
                    (int) parseLongOrZero(row.get(NUMBER)),
                    parseLongOrZero(row.get(FIRST)),
                    parseLongOrZero(row.get(LAST)),
                    parseBool(row.get(GIFT)),
                    parseBool(row.get(WELCOMED)),
                    parseBool(row.get(HIDDEN)),
                    parseBool(row.get(SILENT)));

            byPlayer.put(uuid, parsed);
            rememberName(uuid, parsed.name());
        }

        owed.clear();
        // Only the row keys matter here; the stored field value is not read back.
        storage.readAll(NS_OWED).keySet().forEach(key -> owed.add(UUID.fromString(key)));

        // The totals live in one row, and absent fields read as 0.
        Map<String, String> server = storage.read(NS_SERVER, SERVER_KEY);
        known.set((int) parseLongOrZero(server.get(KNOWN)));
        totalJoins.set(parseLongOrZero(server.get(TOTAL)));
        record.set((int) parseLongOrZero(server.get(RECORD)));
        recordAt.set(parseLongOrZero(server.get(RECORD_AT)));

        // A player we have seen is by definition known - even if the seed was missed.
        if (known.get() < byPlayer.size()) {
            // Example: a stored known of 0 with 12 player rows becomes 12, so numbering does not
            // restart below players already on record.
            known.set(byPlayer.size());
        }

        plugin.getLogger().info("Join records for " + byPlayer.size() + " player(s)"
                + (unreadable > 0 ? " (" + unreadable + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * Seeds this server's existing player count the first time it runs, so numbers are
     * not counted up from zero. The base is a number, not a roster.
     */
    public void seed(int existingPlayers) {
        // Applies only to a store with no player rows and no stored known count. Example:
        // existingPlayers 250 sets known to 250, so the first new arrival is numbered 251 by
        // joined.
        if (byPlayer.isEmpty() && known.get() <= 0 && existingPlayers > 0) {
            known.set(existingPlayers);
            saveServer();
            plugin.getLogger().info("This server has " + existingPlayers
                    + " known player(s) - counting new arrivals from there.");
        }
    }

    /**
     * Null, empty or unparsable text yields 0, and surrounding whitespace is trimmed: " 42 " gives
     * 42, "4x" gives 0.
     */
    private static long parseLongOrZero(String s) {
        if (s == null || s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static boolean parseBool(String s) {
        // True only for "true" in any letter case; null and every other string give false.
        return Boolean.parseBoolean(s);
    }

    private void rememberName(UUID uuid, String name) {
        // Empty names are not indexed, so uuidOf never resolves an empty string.
        if (name != null && !name.isEmpty()) {
            byName.put(name.toLowerCase(Locale.ROOT), uuid);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Reads
    // ----------------------------------------------------------------------------------------

    public Entry get(UUID uuid) {
        // A null UUID yields EMPTY instead of reaching ConcurrentHashMap.get, which rejects null
        // keys.
        Entry entry = uuid == null ? null : byPlayer.get(uuid);
        return entry == null ? EMPTY : entry;
    }

    public boolean hidden(UUID uuid) {
        return get(uuid).hidden();
    }

    public boolean silent(UUID uuid) {
        return get(uuid).silent();
    }

    public boolean hasGift(UUID uuid) {
        return get(uuid).gift();
    }

    public boolean wasWelcomed(UUID uuid) {
        return get(uuid).welcomed();
    }

    /**
     * Answers from the separate owed set, not from the gift flag in the entry.
     */
    public boolean owesGift(UUID uuid) {
        return owed.contains(uuid);
    }

    /** Stored in rows of its own, written on the writer thread like every other change. */
    public void setGiftOwed(UUID uuid, boolean value) {
        // No change, no write: every first-join gift that goes out clears a mark it never had.
        if (value ? !owed.add(uuid) : !owed.remove(uuid)) {
            // Set.add returns false when the UUID is already present and remove returns false when
            // it is absent, so no write is queued if the mark already has the requested value.
            return;
        }
        // Runs after any earlier queued writes; true writes a one-field row and false deletes the
        // row.
        writer.execute(() -> {
            if (value) {
                storage.write(NS_OWED, uuid.toString(), Map.of(GIFT, "owed"));
            } else {
                storage.delete(NS_OWED, uuid.toString());
            }
            storage.flush();
        });
    }

    /** Resolves a name to a UUID, but only for players this server has seen. */
    public UUID uuidOf(String name) {
        // Lowercasing with Locale.ROOT matches how rememberName stores keys, making lookups
        // case-insensitive.
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public int registered() {
        // The max covers a known count lagging behind the map: known 250 with 260 entries reports
        // 260.
        return Math.max(known.get(), byPlayer.size());
    }

    public long totalJoins() {
        return totalJoins.get();
    }

    public int record() {
        return record.get();
    }

    public long recordAt() {
        return recordAt.get();
    }

    // ----------------------------------------------------------------------------------------
    // Writes
    // ----------------------------------------------------------------------------------------

    /**
     * Records a join and returns the entry as it stands afterwards. A player without a
     * number gets the next one if {@code newPlayer} is set, otherwise the current count.
     */
    public Entry joined(UUID uuid, String name, boolean newPlayer) {
        long now = System.currentTimeMillis();
        Entry before = get(uuid);

        int number = before.number();
        if (number == 0) {
            // A number, once set, is kept on later joins. Example: with known at 250, a new player
            // gets 251 and known becomes 251. A returning player stored without a number takes
            // registered() instead, sharing the current count rather than consuming a new one.
            number = newPlayer ? known.incrementAndGet() : registered();
        }

        // A null or empty name keeps the stored one; first is set only while it is still 0, and
        // last is always now.
        Entry after = new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins() + 1,
                number,
                before.first() == 0 ? now : before.first(),
                now,
                before.gift(),
                before.welcomed(),
                before.hidden(),
                before.silent());

        byPlayer.put(uuid, after);
        rememberName(uuid, after.name());
        // Counts every join, including repeat joins by the same player.
        totalJoins.incrementAndGet();
        // The player row and the server row are queued as two separate writes, in that order.
        saveEntry(uuid, after);
        saveServer();
        return after;
    }

    public void left(UUID uuid, String name) {
        Entry before = get(uuid);
        // A leave by a player with no first-join time is ignored, so a quit without a recorded
        // join creates no row.
        if (!before.known()) {
            return;
        }
        put(uuid, new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins(),
                before.number(),
                before.first(),
                System.currentTimeMillis(),
                before.gift(),
                before.welcomed(),
                before.hidden(),
                before.silent()));
    }

    /** Updates the server's record if {@code online} is a new high. Returns whether it did. */
    public boolean noteOnline(int online) {
        // Only a strictly higher count is a record: with a record of 40, online 40 returns false,
        // while 41 stores 41 with the current time.
        if (online <= record.get()) {
            return false;
        }
        record.set(online);
        recordAt.set(System.currentTimeMillis());
        saveServer();
        return true;
    }

    public boolean setHidden(UUID uuid, String name, boolean value) {
        Entry before = get(uuid);
        // Unlike left, this creates a row even for an unseen player: EMPTY supplies zero joins,
        // number and times, so the row exists but known() stays false.
        put(uuid, new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins(),
                before.number(),
                before.first(),
                before.last(),
                before.gift(),
                before.welcomed(),
                value,
                before.silent()));
        // Returns the value just stored, which toggleHidden passes back as the new state.
        return value;
    }

    public boolean toggleHidden(UUID uuid, String name) {
        // Reads the current flag and writes its inverse; an unseen player starts from false, so
        // the first toggle hides.
        return setHidden(uuid, name, !hidden(uuid));
    }

    public boolean setSilent(UUID uuid, String name, boolean value) {
        Entry before = get(uuid);
        put(uuid, new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins(),
                before.number(),
                before.first(),
                before.last(),
                before.gift(),
                before.welcomed(),
                before.hidden(),
                value));
        return value;
    }

    public boolean toggleSilent(UUID uuid, String name) {
        return setSilent(uuid, name, !silent(uuid));
    }

    public void setGift(UUID uuid, String name, boolean value) {
        Entry before = get(uuid);
        put(uuid, new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins(),
                before.number(),
                before.first(),
                before.last(),
                value,
                before.welcomed(),
                before.hidden(),
                before.silent()));
    }

    public void setWelcomed(UUID uuid, String name) {
        Entry before = get(uuid);
        // Only the first call writes; later calls return without queuing anything.
        if (before.welcomed()) {
            return;
        }
        put(uuid, new Entry(
                name == null || name.isEmpty() ? before.name() : name,
                before.joins(),
                before.number(),
                before.first(),
                before.last(),
                before.gift(),
                true,
                before.hidden(),
                before.silent()));
    }

    /**
     * Common tail of every change except joined, which also updates the totals and saves the
     * server row.
     */
    private void put(UUID uuid, Entry entry) {
        byPlayer.put(uuid, entry);
        rememberName(uuid, entry.name());
        saveEntry(uuid, entry);
    }

    // ----------------------------------------------------------------------------------------
    // Persistence - one row per key, written on a background thread.
    // ----------------------------------------------------------------------------------------

    private void saveEntry(UUID uuid, Entry entry) {
        // Fields are converted before queuing, so the writer stores the entry as it was at call
        // time even if the map changes again before the task runs.
        Map<String, String> fields = toFields(entry);
        writer.execute(() -> {
            try {
                storage.write(NS_PLAYERS, uuid.toString(), fields);
                storage.flush();
                // A later successful write of the same player clears an earlier failure mark.
                pendingRetry.remove(uuid);
            } catch (RuntimeException e) {
                // Only the UUID is kept; shutdown re-reads the current entry, so the retry stores
                // the latest state rather than the snapshot that failed.
                pendingRetry.add(uuid);
                plugin.getLogger().log(Level.SEVERE, "Could not save the join record of " + uuid
                        + " - retrying when the server stops", e);
            }
        });
    }

    private void saveServer() {
        // The totals are captured now. A failure is only logged here, and shutdown writes the
        // totals again in any case.
        Map<String, String> fields = serverFields();
        writer.execute(() -> {
            try {
                storage.write(NS_SERVER, SERVER_KEY, fields);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the server totals - retrying when the server stops", e);
            }
        });
    }

    private static Map<String, String> toFields(Entry e) {
        // LinkedHashMap keeps the field order the same in every row written.
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(NAME, e.name());
        fields.put(JOINS, String.valueOf(e.joins()));
        fields.put(NUMBER, String.valueOf(e.number()));
        fields.put(FIRST, String.valueOf(e.first()));
        fields.put(LAST, String.valueOf(e.last()));
        fields.put(GIFT, String.valueOf(e.gift()));
        fields.put(WELCOMED, String.valueOf(e.welcomed()));
        fields.put(HIDDEN, String.valueOf(e.hidden()));
        fields.put(SILENT, String.valueOf(e.silent()));
        return fields;
    }

    private Map<String, String> serverFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put(KNOWN, String.valueOf(known.get()));
        fields.put(TOTAL, String.valueOf(totalJoins.get()));
        fields.put(RECORD, String.valueOf(record.get()));
        fields.put(RECORD_AT, String.valueOf(recordAt.get()));
        return fields;
    }

    /** Drains the write queue and saves the final state. */
    public void shutdown() {
        // Queued tasks still run, but any later change would be rejected with
        // RejectedExecutionException, so no other method should be called after this.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Saving the join records did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and still goes on to the final writes below.
            Thread.currentThread().interrupt();
        }
        // A save that failed while the server was running, or while the queue drained, is
        // re-written here.
        for (UUID uuid : pendingRetry) {
            // A player no longer in the map is skipped.
            Entry entry = byPlayer.get(uuid);
            if (entry == null) {
                continue;
            }
            try {
                // These retries run on the calling thread with no per-row flush; the storage is
                // closed at the end.
                storage.write(NS_PLAYERS, uuid.toString(), toFields(entry));
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Join record of " + uuid + " is lost: " + e.getMessage(), e);
            }
        }
        try {
            // The totals are rewritten unconditionally, whatever happened to earlier saves.
            storage.write(NS_SERVER, SERVER_KEY, serverFields());
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save the server totals", e);
        }
        // Closed only after every write above, since writes after close would target a closed
        // store.
        storage.close();
    }
}
