package net.beltaza.chatcore.lib.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rows in memory for the stores' shutdown tests. A write from a writer thread (any thread but the
 * one that made this storage) lands 300 ms late, so a queued save is still waiting when shutdown
 * starts.
 */
public final class LateStorage implements Storage {

    private final Map<String, Map<String, Map<String, String>>> rows = new ConcurrentHashMap<>();
    private final Thread test = Thread.currentThread();

    @Override
    public Map<String, String> read(String ns, String key) {
        return new HashMap<>(readAll(ns).getOrDefault(key, Map.of()));
    }

    @Override
    public Map<String, Map<String, String>> readAll(String ns) {
        return new HashMap<>(rows.getOrDefault(ns, Map.of()));
    }

    @Override
    public void write(String ns, String key, Map<String, String> row) {
        if (Thread.currentThread() != test) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        rows.computeIfAbsent(ns, n -> new ConcurrentHashMap<>()).put(key, Map.copyOf(row));
    }

    @Override
    public void delete(String ns, String key) {
        rows.getOrDefault(ns, new HashMap<>()).remove(key);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
