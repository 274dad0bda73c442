package net.beltaza.chatcore.toggle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.beltaza.chatcore.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Both kinds of persisted toggle state: which players show chat, and the global switch.
 *
 * <p>Lookups answer from an in-memory map; the chat-delivery path never waits on disk.
 * Writes are coalesced, so repeated toggles of one player cost a single write.
 *
 * <p>The global switch is not per-player, so it lives in a fixed-id record in its own
 * namespace: {@code chattoggle-server}.
 */
final class ChatToggleStore {

    /** Per-player rows, column {@code shown}. */
    private static final String NS = "chattoggle";
    /** The server-wide switch: a single record. */
    private static final String NS_SERVER = "chattoggle-server";
    /**
     * The fixed id of the single server-wide record.
     */
    private static final String LOCK_KEY = "global";

    /** The global switch as the delivery path reads it. */
    record Lock(boolean open, long until, String by) {}

    private final Plugin plugin;
    private final Storage storage;

    /** Players absent here have no record and take the configured default. */
    private final Map<UUID, Boolean> shown = new ConcurrentHashMap<>();

    /** Dirty-flag coalescing: a constantly-toggling player costs one write, not one per click. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();

    /** How many cached players are currently hiding chat - the delivery path checks this to
        skip per-recipient work entirely when nobody uses the feature. */
    private final AtomicInteger hiddenRecords = new AtomicInteger();

    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "SKChatCore-ChatToggle-Save"));

    /** Flipped after a failed save so the next one rewrites everything instead of
        trusting that the records it missed were re-marked dirty - a row that simply
        stopped changing would otherwise never be written again. */
    private volatile boolean writeFailed;

    /**
     * The store owns the storage from here on: shutdown closes it.
     */
    ChatToggleStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    // --- Players ------------------------------------------------------------

    boolean shown(UUID id, boolean defaultShown) {
        Boolean s = shown.get(id);
        // A null entry means the player has no record.
        return s == null ? defaultShown : s;
    }

    boolean hasRecord(UUID id) {
        return shown.containsKey(id);
    }

    void setShown(UUID id, boolean showChat) {
        // put returns the previous value, or null for a player without a record. A first hide
        // (null to false) raises the count, and a first show (null to true) leaves it alone.
        Boolean old = shown.put(id, showChat);
        // Keep the count exact so the delivery-path fast check never lies.
        if (!showChat && (old == null || old)) hiddenRecords.incrementAndGet();
        else if (showChat && old != null && !old) hiddenRecords.decrementAndGet();
        // The player is marked dirty even when the value did not change, so the next incremental
        // save writes it anyway.
        dirty.add(id);
    }

    int hiddenRecords() {
        return hiddenRecords.get();
    }

    int records() {
        return shown.size();
    }

    // --- The global lock ----------------------------------------------------

    /** Reads the persisted state; an absent record means open. */
    Lock readLock() {
        Map<String, String> row = storage.read(NS_SERVER, LOCK_KEY);
        // A missing record reads as open, with no deadline and no name.
        if (row.isEmpty()) return new Lock(true, 0L, "");
        // Only the literal "false" in any case closes the chat; a missing or any other value keeps
        // it open.
        boolean open = !"false".equalsIgnoreCase(row.getOrDefault("open", "true"));
        long until;
        // An unreadable "until" falls back to 0, the same as no deadline.
        try { until = Long.parseLong(row.getOrDefault("until", "0")); }
        catch (NumberFormatException e) { until = 0L; }
        return new Lock(open, until, row.getOrDefault("by", ""));
    }

    /** Persists a new state, off-thread. */
    void writeLock(Lock lock) {
        // The row is built on the calling thread, so the writer gets a fixed snapshot of this lock
        // state.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("open", String.valueOf(lock.open()));
        row.put("until", String.valueOf(lock.until()));
        row.put("by", lock.by());
        // The single writer thread runs tasks in submission order, so an older lock state never
        // lands after a newer one.
        writer.execute(() -> {
            try {
                storage.write(NS_SERVER, LOCK_KEY, row);
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the state of the global chat switch", e);
            }
        });
    }

    // --- Bulk IO ------------------------------------------------------------

    /** Reads every record into memory, replacing the cache. */
    void load() {
        // Everything is cleared first; dirty changes not yet saved are dropped, not written.
        shown.clear();
        dirty.clear();
        hiddenRecords.set(0);
        int skipped = 0;
        int hidden = 0;
        for (Map.Entry<String, Map<String, String>> record : storage.readAll(NS).entrySet()) {
            UUID id;
            try {
                id = UUID.fromString(record.getKey());
            } catch (IllegalArgumentException e) {
                // Keys that are not UUIDs are counted as skipped rather than failing the load.
                skipped++;
                continue;
            }
            String raw = record.getValue().get("shown");
            if (raw == null) {
                skipped++;
                continue;
            }
            // parseBoolean reads anything but "true" in any case as hidden, so "yes" loads as
            // hidden.
            boolean show = Boolean.parseBoolean(raw);
            shown.put(id, show);
            if (!show) hidden++;
        }
        // The count is set once from the loaded rows, so it matches the cache.
        hiddenRecords.set(hidden);
        plugin.getLogger()
                .info("Loaded the chat switch of " + shown.size() + " players"
                        + (skipped > 0 ? " (" + skipped + " unreadable entries skipped)" : "") + ".");
    }

    /** Writes back all changed records ({@code all} writes every record). */
    void save(boolean all, boolean sync) {
        // A failed save clears the dirty set without having written anything, so the
        // next one must rewrite everything - see the writeFailed field.
        if (writeFailed) all = true;
        // An incremental save with nothing dirty submits no task.
        if (!all && dirty.isEmpty()) return;
        Map<String, Map<String, String>> batch = new LinkedHashMap<>();
        for (Map.Entry<UUID, Boolean> e : shown.entrySet()) {
            if (!all && !dirty.contains(e.getKey())) continue;
            batch.put(e.getKey().toString(), Map.of("shown", String.valueOf(e.getValue())));
        }
        // Dirty ids are cleared as soon as the batch is built; a failed write is recovered through
        // writeFailed rather than by restoring them.
        dirty.clear();

        Runnable write = () -> {
            try {
                batch.forEach((id, row) -> storage.write(NS, id, row));
                storage.flush();
                writeFailed = false;
            } catch (RuntimeException e) {
                writeFailed = true;
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save the chat switches - will retry on the next save", e);
            }
        };
        // A sync save runs on the calling thread and is finished before this method returns.
        if (sync) write.run();
        else writer.execute(write);
    }

    /** Final synchronous save plus teardown of the IO thread and the backend. */
    void shutdown() {
        // Tasks already queued get up to ten seconds to finish; all records are then written on
        // this thread, so no older queued write can land after them.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The chat switch save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the storage is still closed.
            Thread.currentThread().interrupt();
        }
        save(true, true);
        storage.close();
    }
}
