/*
 * Checks the toggle package's helpers without a server: duration parsing in GlobalCommand, on and
 * off words, the bare command name that CommandGuard reads, and ChatToggleStore's hidden count and
 * lock row over a map-backed Storage.
 */
package net.beltaza.chatcore.toggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.beltaza.chatcore.lib.storage.Storage;

import org.junit.jupiter.api.Test;

final class ToggleRulesTest {

    @Test
    void argumentsParse() {
        // A bare number is seconds; s, m, h and d are read regardless of case and the parts add
        // up: 1h30m = 3600 + 1800 = 5400.
        assertEquals(90, GlobalCommand.sekunden("90"));
        assertEquals(30, GlobalCommand.sekunden("30s"));
        assertEquals(300, GlobalCommand.sekunden("5M"));
        assertEquals(5400, GlobalCommand.sekunden("1h30m"));
        assertEquals(86400, GlobalCommand.sekunden("1d"));
        // Unreadable: empty, no digits before a unit, unknown unit, trailing bare number, zero, overflow.
        for (String bad : new String[] {"", "m5", "5x", "1h30", "0", "-5", "9999999999h"}) {
            // Each unreadable form gives -1.
            assertEquals(-1, GlobalCommand.sekunden(bad), bad);
        }
        assertEquals(true, ToggleCommand.onOff(new String[] {"ENABLE"}));
        assertEquals(false, ToggleCommand.onOff(new String[] {"hide"}));
        // A duration is not an on or off word, so the result is null.
        assertNull(ToggleCommand.onOff(new String[] {"5m"}));
        assertNull(ToggleCommand.onOff(new String[0]));
        // Drops leading space, the slash, the namespace before the colon and the arguments, but
        // keeps the case.
        assertEquals("PChat", CommandGuard.bareName(" /eco:PChat all hi"));
        assertEquals("", CommandGuard.bareName("/"));
    }

    @Test
    void storeCountsHiddenPlayersAndReadsTheLock() {
        Map<String, Map<String, String>> rows = new HashMap<>();
        // Rows are keyed by namespace and key joined together; readAll is always empty and delete
        // does nothing.
        ChatToggleStore store = new ChatToggleStore(null, new Storage() {
            public Map<String, String> read(String ns, String key) {
                return new HashMap<>(rows.getOrDefault(ns + key, Map.of()));
            }
            public Map<String, Map<String, String>> readAll(String ns) { return Map.of(); }
            public void write(String ns, String key, Map<String, String> row) { rows.put(ns + key, row); }
            public void delete(String ns, String key) { }
            public void flush() { }
            public void close() { }
        });
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        // No record: the default decides.
        assertTrue(store.shown(a, true));
        assertFalse(store.shown(a, false));
        // The count behind the delivery fast path: a first show or a repeated hide must not move it.
        store.setShown(a, true);
        store.setShown(b, false);
        store.setShown(b, false);
        // Showing a player with no record, or hiding b a second time, leaves the hidden count at
        // 1.
        assertEquals(1, store.hiddenRecords());
        assertFalse(store.shown(b, true));
        store.setShown(b, true);
        assertEquals(0, store.hiddenRecords());

        // With no lock row stored, chat reads as open.
        assertTrue(store.readLock().open());
        rows.put("chattoggle-serverglobal", Map.of("open", "FALSE", "until", "soon", "by", "Op"));
        // "FALSE" reads as closed regardless of case, and the unreadable "until" becomes 0.
        assertEquals(new ChatToggleStore.Lock(false, 0, "Op"), store.readLock());
    }
}
