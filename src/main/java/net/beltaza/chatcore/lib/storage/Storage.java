package net.beltaza.chatcore.lib.storage;

import java.util.Map;

/**
 * Rows of string fields, keyed within a namespace. Thread-safe: stores write from their own
 * writer thread while the main thread reads.
 */
public interface Storage {

    /** A mutable copy of the row, empty when there is none. */
    Map<String, String> read(String ns, String key);

    /** Copies of every row of the namespace. */
    Map<String, Map<String, String>> readAll(String ns);

    /** Replaces the row. */
    void write(String ns, String key, Map<String, String> row);

    void delete(String ns, String key);

    /** Makes every write so far durable. */
    void flush();

    /** Flushes what is pending, then lets go. */
    void close();
}
